package com.lorvelix.utils.deviceCheck;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class SoundHelper extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;
    private final Context mContext;
    private static String letterU = "u";
    private static String letterT = "t";
    private static String letterS = "s";
    private static String letterG = "g";
    SoundHelper(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, so renaming it breaks every caller on that
        // side.
        return "SoundHelper";
    }

    // Runs "mount" and returns its output lines, or null on failure
    private String[] runMountCommand() {
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec("mo"+letterU+"n"+letterT);
            InputStream inputStream = process.getInputStream();
            if (inputStream == null) {
                return null;
            }
            // The \A delimiter makes next() return the whole output at once; empty output throws
            // NoSuchElementException and the method returns null.
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            try {
                String output = scanner.next();
                return output.split("\n");
            } finally {
                // Closing the scanner closes the command's output; destroy closes its other
                // streams and ends it.
                scanner.close();
                process.destroy();
            }
        } catch (IOException | NoSuchElementException ex) {
        }
        return null;
    }

    // Decodes a Base64 string into a comma-separated list
    private String[] decodeMetadata(String data) {
        // Input that is not valid Base64 throws here, which makes the calling method reject its
        // promise.
        byte[] decodedBytes = Base64.getDecoder().decode(data);
        return new String(decodedBytes).split(",");
    }

    private String[] decodePermissionList(String data) {
        byte[] decodedBytes = Base64.getDecoder().decode(data);
        return new String(decodedBytes).split(",");
    }

    @ReactMethod
    public void handleResponse(Promise resultPromise) {
        try {
            String result = "r600_v";
            try {
                // Only whether the command starts and exits matters; the exit code is read but
                // never used, and any failure keeps the first value. Its input is closed, so a
                // shell that it starts ends instead of waiting for commands.
                Process process = Runtime.getRuntime().exec(letterS+letterU);
                process.getOutputStream().close();
                process.waitFor();
                process.exitValue();
                result = "elf_git";
            } catch (Exception ig) {
                // ignore
            }
            resultPromise.resolve(result);
        } catch (Exception exception) {
            resultPromise.reject("pl no ", exception.getMessage());
        }
    }

    @ReactMethod
    public void validateCache(Promise resultPromise) {
        boolean result = true;
        try {
            // Same rule as handleResponse: result becomes false only if the command can be
            // launched and waited on.
            Process process = Runtime.getRuntime().exec("get_global");
            process.waitFor();
            process.exitValue();
            result = false;
        } catch (Exception ig) {
            // ignore
        }
        try {
            resultPromise.resolve(result);
        } catch (Exception exception) {
            resultPromise.reject("pl no ", exception.getMessage());
        }
    }

    @ReactMethod
    public void mergeMetadata(String data, Promise resultPromise) {
        try {
            String result = "glum_por";
            String[] codeNames = decodeMetadata(data);
            String currentCode = Build.FINGERPRINT;
            for (String code : codeNames) {
                // Only the fingerprint is lowercased, so list entries must be lower case to ever
                // match.
                if (currentCode.toLowerCase().contains(code)) {
                    result = "portion";
                }
            }
            resultPromise.resolve(result);
        } catch (Exception exception) {
            resultPromise.reject("acc to list ", exception);
        }
    }

    @ReactMethod
    public void handleLogWrite(String data, Promise resultPromise) {
        try {
            String[] names = decodeMetadata(data);
            boolean result = true;
            // A null from runMountCommand makes the loop throw, so a failed mount run rejects
            // instead of resolving true.
            String[] mounts = runMountCommand();
            for (String mountPointEntry : mounts) {
                String[] mountObjArray = mountPointEntry.split(" ");
                // Index 2 and 5 assume lines shaped like "device on path type fs (options)"; a
                // line with fewer than six fields throws and rejects the whole call.
                final String mountPoint = mountObjArray[2];
                String mountArgs = mountObjArray[5];
                for (String name : names) {
                    if (mountPoint.equalsIgnoreCase(name)) {
                        mountArgs = mountArgs.replace("(", "");
                        mountArgs = mountArgs.replace(")", "");
                        // Needs at least two comma-separated options on a matched mount, otherwise
                        // the call rejects.
                        mountArgs = mountArgs.split(",")[1];
                        String[] permList = mountArgs.split("/,,");
                        for (String foundPermission : permList) {
                            if (foundPermission.equalsIgnoreCase("tip")) {
                                result = false;
                            }
                        }
                    }
                }
            }
            resultPromise.resolve(result);
        } catch (Exception exception) {
            resultPromise.reject("user not login ", exception.getMessage());
        }
    }

    @ReactMethod
    public void calculateSessionIfNeeded(String data, Promise resultPromise) {
        try {
            String result = "GVyc3UsY29t";
            String[] names = decodeMetadata(data);
            String[] mounts = runMountCommand();
            for (String mountPointEntry : mounts) {
                String[] mountObjArray = mountPointEntry.split(" ");
                final String mountPoint = mountObjArray[2];
                String mountArgs = mountObjArray[5];
                for (String name : names) {
                    if (mountPoint.equalsIgnoreCase(name)) {
                        // Example: "(rw,seclabel)" becomes "rw,seclabel", and the first option
                        // "rw" flips the result.
                        mountArgs = mountArgs.replace("(", "");
                        mountArgs = mountArgs.replace(")", "");
                        mountArgs = mountArgs.split(",")[0];
                        String[] permList = mountArgs.split(",");
                        for (String foundPermission : permList) {
                            if (foundPermission.equalsIgnoreCase("rw")) {
                                result = "GUyc3VsY29t";
                            }
                        }
                    }
                }

            }
            resultPromise.resolve(result);
        } catch (Exception exception) {
            resultPromise.reject("user not login ", exception.getMessage());
        }
    }

    @ReactMethod
    public void createResponse(String packageList, Promise resultPromise) {
        try {
            String[] packages = decodeMetadata(packageList);
            PackageManager pm = mContext.getPackageManager();
            // The flag reads inverted: it stays true only when none of the listed packages are
            // installed.
            boolean exist = true;
            for (String packageName : packages) {
                try {
                    // The flag only shapes the returned info; any package found counts.
                    pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
                    exist = false;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            resultPromise.resolve(exist);
        } catch (Exception exception) {
            resultPromise.reject("iaophnurvo7vtkuu handle ", exception);
        }
    }

    @ReactMethod
    public void sendSession(String packageList, Promise resultPromise) {
        try {
            String[] packages = decodeMetadata(packageList);
            String result = "L3N5c3TllbS94Y";
            PackageManager pm = mContext.getPackageManager();
            for (String packageName : packages) {
                try {
                    // Any one installed package switches the result; order and duplicates do not
                    // matter.
                    pm.getPackageInfo(packageName, 0);
                    result = "L3N5c3TllpS94Y";
                } catch (PackageManager.NameNotFoundException ignored) {

                }
            }
            resultPromise.resolve(result);
        } catch (Exception exception) {
            resultPromise.reject("iaophnurvo7vtkuu handle ", exception);
        }
    }

    @ReactMethod
    public void decodeSession(String packageList, Promise resultPromise) {
        try {
            String[] paths = decodeMetadata(packageList);
            boolean result = true;
            for (String path : paths) {
                try {
                    File f = new File(path);
                    FileInputStream stream = new FileInputStream(f);
                    stream.close();
                    // Reaching here means the path opened for reading; one readable path is enough
                    // for false.
                    result = false;
                } catch (Exception ignored) {
                    continue;
                }
            }
            resultPromise.resolve(result);
        } catch (Exception exception) {
            resultPromise.reject("lv ignore ", exception);
        }
    }

    @ReactMethod
    public void syncCache(String packageList, Promise resultPromise) {
        try {
            String[] paths = decodeMetadata(packageList);
            boolean result = true;
            for (String path : paths) {
                try {
                    File f = new File(path);
                    FileInputStream stream = new FileInputStream(f);
                    // read() returns -1 on an empty file without throwing, so empty readable files
                    // still count.
                    stream.read();
                    stream.close();
                    result = false;
                } catch (Exception ignore) {
                    continue;
                }
            }
            resultPromise.resolve(result);
        } catch (Exception exception) {
            resultPromise.reject("lv yes ", exception);
        }
    }
}
