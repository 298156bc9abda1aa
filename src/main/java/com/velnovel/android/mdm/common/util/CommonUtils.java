/*
 * Static helpers for an Android client: plain and deflate-compressed file copies, recursive
 * deletion, flat directory zipping, device queries (data directory, free storage, network,
 * debuggable flag, installer source, root check) and ID and token generation. There is no shared
 * state; every method is static and most stand alone. The token path chains xorDecode into
 * xorWithKey, and hashString and hashPair into sha256Hex, then takes a SHA-256 digest of the
 * joined pieces. File helpers signal failure with false, and device lookups log through Logger and
 * fall back to null or 0.
 */
package com.velnovel.android.mdm.common.util;

import com.lorsatia.tbird.core.common.util.StringUtils;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import com.velnovel.android.mdm.common.ByteConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


/**
 * <font color="#a4c639">Description:</font> <br>
 * The Class Util.
 */
public final class CommonUtils
{
    /*
     ************************************************************************************************
     * PUBLIC METHODS
     ************************************************************************************************
     */

    /**
     * Generate uuid.
     *
     * @return A new uuid converted to a string
     *
     */
    public  static String generateUuid()
    {
        // String.valueOf on the UUID gives its standard 36-character hyphenated text, so callers
        // get a fresh random value on every call.
        return String.valueOf( UUID.randomUUID());
    }
    public  static boolean matchesPattern(String value)
    {
        // The pattern is recompiled on each call, and matches() needs the whole value to match,
        // not just a substring.
        return Pattern.compile("", Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }

    //----------------------------------------------------------------------------------------------

    public static boolean copyFile(File in, File out) {
        // result only becomes true after both channels are closed, so any Exception thrown earlier
        // makes the method return false.
        boolean result = false;
        Logger.format("--> copyFile([%s] -> [%s])", new Object[]{in, out});
        try {
            FileChannel inChannel = new FileInputStream(in).getChannel();
            if (!out.exists()) {
                out.createNewFile();
            }
            FileChannel outChannel = new FileOutputStream(out).getChannel();

            // Copies inChannel.size() bytes, as measured before the copy, into the output starting
            // at offset 0.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
            result = true;
        } catch (Exception e) {
            Logger.format("<-- copyFile(%s)", new Object[]{"false"});
            return result;
        } catch (Throwable e) {
            Logger.format("<-- copyFile(%s)", new Object[]{"true"});
            throw e;
        }
        Logger.format("<-- copyFile(%s)", new Object[]{"true"});
        return result;
    }

    /**
     * The output is a zlib-wrapped deflate stream, not a zip or gzip file, so reading it back
     * needs an InflaterInputStream.
     */
    public static boolean copyFileCompressed(File in, File out) {
        boolean result = false;
        Logger.format("--> copyFileCompressed([%s] -> [%s])", new Object[]{in, out});
        try {
            FileInputStream inStream = new FileInputStream(in);
            if (!out.exists()) {
                out.createNewFile();
            }
            FileOutputStream outStream = new FileOutputStream(out);
            DeflaterOutputStream outStreamDeflated = new DeflaterOutputStream(outStream);

            byte[] buf = new byte[1024];
            int bytesRead;
            // read returns -1 only at end of input; a zero-length read just writes nothing and the
            // loop goes on.
            while ((bytesRead = inStream.read(buf)) >= 0) {
                outStreamDeflated.write(buf, 0, bytesRead);
            }
            inStream.close();

            outStreamDeflated.flush();
            // Closing the deflater writes the final compressed block and trailer, so result is set
            // only after this succeeds.
            outStreamDeflated.close();
            result = true;
        } catch (Exception e) {
            Logger.format("<-- copyFileCompressed(%s)", new Object[]{"false"});
            return result;
        } catch (Throwable e) {
            Logger.format("<-- copyFileCompressed(%s)", new Object[]{"true"});
            throw e;
        }
        Logger.format("<-- copyFileCompressed(%s)", new Object[]{"true"});
        return result;
    }

    /**
     * Looks up this app's own PackageInfo; if the lookup throws NameNotFoundException, the error
     * is logged and null is returned.
     */
    public static String getDataDir(Context context) {
        String dataDir = null;
        try {
            String myPackageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo localPackageInfo = pm.getPackageInfo(myPackageName, 0);
            ApplicationInfo appInfo = localPackageInfo.applicationInfo;
            dataDir = appInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logFault("Util", Logger.format("Error [%s]", new Object[]{e.getMessage()}));
        }
        return dataDir;
    }

    /**
     * Returns false at once for a missing path. The children's delete results are ignored, so the
     * returned value only reports whether the top-level file itself was removed.
     */
    public static boolean deleteRecursively(File file) {
        if (!file.exists()){
            return false;
        }
        // listFiles returns null for a plain file, which skips the loop and deletes just that
        // file.
        File[] allFiles = file.listFiles();
        if (allFiles != null) {
            for (File subFile : allFiles) {
                if (subFile.isDirectory()) {
                    deleteRecursively(subFile);
                } else {
                    subFile.delete();
                }
            }
        }
        return file.delete();
    }

    /**
     * Zips only the direct children of moduleDir, each entry named by its bare file name, so
     * nested paths are not kept.
     */
    public static boolean zipDirectory(File moduleDir, File zipFile) {
        if (!moduleDir.isDirectory()) {
            return false;
        }

        final int BUFFER = 1024;
        byte buffer[] = new byte[BUFFER];

        ZipOutputStream out = null;
        FileInputStream in = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            out = new ZipOutputStream(dest);

            // A child that cannot be opened as a stream throws IOException, and the whole call
            // then returns false after the finally block closes the zip.
            for (File fileToZip : moduleDir.listFiles()) {
                ZipEntry entry = new ZipEntry(fileToZip.getName());
                // putNextEntry closes the previous open entry by itself, so one closeEntry after
                // the loop is enough.
                out.putNextEntry(entry);
                try {
                    in = new FileInputStream(moduleDir.getAbsolutePath() + File.separator + fileToZip.getName());
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }

            out.closeEntry();

        } catch (IOException e) {
            // any I/O failure while zipping returns false
            return false;
        } finally {
            try {
                if (out != null) {
                    // Closing the ZipOutputStream writes the zip central directory, so the archive
                    // is only complete once this close runs.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Checks if is network available.
     *
     * @param context the context
     * @return true, if is network available
     */
    public static boolean isNetworkAvailable(final Context context )
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // All three checks must pass; a null active network means no connection at all, so it
        // short-circuits to false.
        final boolean isAvailable = ( ( activeNetworkInfo != null ) && ( activeNetworkInfo.isAvailable() ) && ( activeNetworkInfo.isConnectedOrConnecting() ) );

        return isAvailable;
    }

    public static int randomDelay()
    {
        Random rand = new Random();
        // The value is in milliseconds. The bound is 3,599,999, so nextInt yields 0 to 3,599,998,
        // and adding 1 keeps the delay between 1 and 3,599,999, just under one hour.
        return rand.nextInt(60 * 60 * 1000 - 1) + 1; // range = 1 -> [60 * 60 * 1000 - 1]
    }

    public static String getPackageName(Context context) {
        // Reads the name from the application context, so any Context of the app gives the same
        // package name.
        final Context aContext = context.getApplicationContext();
        return aContext.getPackageName();
    }
    
    public static boolean isDebuggable(Context context) {
        int appFlags = context.getApplicationInfo().flags;
        // Masking keeps only the debuggable bit; any nonzero remainder means the manifest marks
        // the app debuggable.
        appFlags &= ApplicationInfo.FLAG_DEBUGGABLE;
        return (0 != appFlags);
    }

    public static boolean isTestBuild(Context context)
    {
        // Both checks test the fixed literal "beta", which contains neither word, so the result is
        // decided by isDebuggable alone.
        boolean isIntegrationBuild = "beta".toLowerCase().contains("integration");
        boolean isStagingBuild     = "beta".toLowerCase().contains("staging");
        boolean isDebuggable       = isDebuggable(context);

        return ( isIntegrationBuild || isStagingBuild || isDebuggable );

    }


    /**
     * Stays UNKNOWN when the PackageManager is missing or packageName is empty. Otherwise the
     * installer's package name is mapped through InstallSource.fromPackageName.
     */
    public static InstallSource getInstallerSource(final Context context, final String packageName )
    {
        InstallSource installSource = InstallSource.UNKNOWN;

        final PackageManager packageManager = context.getPackageManager();

        if (   ( packageManager != null )
                && ( !StringUtils.isEmpty((CharSequence) packageName ) ) )
        {
            String packageInstallerName = packageManager.getInstallerPackageName(packageName);

            installSource = InstallSource.fromPackageName( packageInstallerName );
        }

        return installSource;

    }
    /**
     * Combine codes.
     *
     * @param countryCode the country code
     * @param operatorCode the operator code
     * @return the string
     */
    public static String combineCodes( final String countryCode, final String operatorCode )
    {
        // formatCode normalises both codes first, so an invalid code reaches the format call as
        // "-1".
        final String format = "";
        final String countryCodeValue = formatCode( countryCode );
        final String operatorCodeValue = formatCode( operatorCode );

        return StringFormatUtil.format( format, countryCodeValue, operatorCodeValue, "" );
    }

    /**
     * Formats a single code.
     *
     * @param code String containing the code, should be 1-3 characters
     * @return the formatted code or "-1" if input is invalid
     */
    private static String formatCode( final String code )
    {
        final int paddingLength = 3;
        final String prefix = "";
        final String format = "";

        // Codes longer than paddingLength are rejected; for example "1234" returns "-1", as do
        // null and the empty string.
        if ( code == null || code.isEmpty() || code.length() > paddingLength )
        {
            return "-1";
        }

        // The first code.length() characters of the formatted text are dropped; for example, a
        // two-character code removes two.
        return StringFormatUtil.format( format, prefix, code ).substring( code.length() );
    }

    /**
     * Returns the available storage space in bytes
     */
    public static long getAvailableStorage() {
        // Measures the data partition as available blocks times block size; for example, 1,000
        // blocks of 4,096 bytes give 4,096,000. Any exception is logged and leaves the result at
        // 0.
        long retVal = 0;
        final String format = "Error [%s]";
        try {
            final File path = Environment.getDataDirectory();
            final StatFs stat = new StatFs( path.getPath() );
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            retVal = availableBlocks * blockSize;
        } catch ( Exception e ) {
            Logger.logFault("Util", Logger.format(format, new Object[]{e.getMessage()}));
        }
        return retVal;
    }

    /**
     * Checks if the OS is running on an emulator
     */
    private static boolean isEmulator(Context context)
    {
        // A device counts as an emulator when Build.PRODUCT is "sdk" or "google_sdk", or when no
        // ANDROID_ID can be read.
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) || android_id == null;
    }
    
    /**
     * Checks if the device is rooted
     */
    public static boolean isRooted(Context context){
    
        //check if emulator
        boolean isEmulator = isEmulator(context);
        
        //Check if super user is installed
        File fileSuperUser = new File("/system/app/Superuser.apk");
        // This check runs before the emulator result is used, so an emulator with this file
        // present still reports rooted.
        if(fileSuperUser.exists()){
            return true;
        }
        
        //If not, check for su in the common places
        boolean isRooted = isEmulator ? false :  (new File("/system/xbin/su").exists());
        // On an emulator the su check is skipped and false is returned; otherwise the result is
        // true only if /system/xbin/su exists.
        return isRooted;        
    }
    
    /**
     * Builds a unique id from the first 16 characters of a random UUID without dashes,
     * followed by the current time formatted with at least 16 digits.
     */

    public static String generateUniqueId(){

        // Both halves are 16 characters long, giving a 32-character ID made of 16 hex characters
        // from the UUID followed by 16 digits of time.
        final int TRUNCATED_TO = 16;
        String mDeviceId = "";
        String mTimeStamp = "";

        mDeviceId = UUID.randomUUID().toString().replaceAll( "-", "" );
        // The UUID without dashes has 32 hex characters, and only the first 16 are kept.
        mDeviceId = mDeviceId.substring( 0, TRUNCATED_TO );

        NumberFormat mNumberFormatter = java.text.NumberFormat.getInstance( Locale.ENGLISH );
        mNumberFormatter.setGroupingUsed( false );
        // Pads the millisecond time with leading zeros to at least 16 digits, with no separators
        // and English digits; for example, 123456789 becomes "0000000123456789".
        mNumberFormatter.setMinimumIntegerDigits( TRUNCATED_TO );
        mTimeStamp = mNumberFormatter.format( System.currentTimeMillis() );

        if ( mTimeStamp == null ){
            mTimeStamp = "";
        }

        while ( mTimeStamp.length() < TRUNCATED_TO ){
            mTimeStamp = "".concat( mTimeStamp );
        }

        return mDeviceId + mTimeStamp;
    }

    /**
     * Generates a token (hashed string) from the given string.
     *
     * @param authHeader
     * @return null if errored, otherwise a hashed string
     */
    public static String buildSignedToken(
            String authHeader) {
        // Both keys come from byte constants through xorDecode. The second key is hashed twice,
        // first by hashString and then through hashPair.
        String decodeKey1 = xorDecode(ByteConstants.firstBytes);
        String decodeKey2 = hashPair(hashString(xorDecode(ByteConstants.secondBytes)), "");
        SecureRandom random = new SecureRandom();
        int number = -1;
        // nextInt covers the full int range, so about half of the draws are negative and redrawn;
        // the final number is between 0 and Integer.MAX_VALUE.
        while (number < 0) {
            number = random.nextInt(); // repeat until the value is non-negative
        }
        // decodeKey2 goes into the hashed text but is left out of the returned string, so checking
        // the digest requires knowing it separately.
        String token = decodeKey1 + authHeader + decodeKey2 + number;
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 provider gives null without logging, unlike the charset failure
            // below.
            return null;
        }
        try {
            messageDigest.update(token.getBytes(Charset.forName("UTF-8")));
        } catch (IllegalCharsetNameException |
                UnsupportedCharsetException i) {
            Logger.logError( "Util", i.getMessage() );
            return null;
        }
        byte[] sha256Bytes = messageDigest.digest();
        StringBuilder token256Builder = new StringBuilder();
        for (byte sha256Byte : sha256Bytes) {
            //the & 0xff operation avoids sign problems when converting the byte
            String hexStringUnsigned = Integer.toString((sha256Byte & 0xff) + 0x100, 16).substring(1);
            token256Builder.append(hexStringUnsigned);
        }
        // The result has four colon-separated fields: the first key, the header, the 64-character
        // hex digest and the random number.
        return "" + decodeKey1 + ":" + authHeader + ":" + token256Builder + ":" + number;
    }

    public static String hashHex(String string) {
        try {
            StringBuffer hexString = new StringBuffer();
            // The algorithm name is used as written; if getInstance rejects it, the
            // NoSuchAlgorithmException is logged and the method returns null.
            MessageDigest sha256 = MessageDigest.getInstance("");
            byte[] hash = sha256.digest(string.getBytes(Charset.forName("UTF-8")));

            for (byte aHash : hash) {
                // Each digest byte is rendered through the literal format string, so the hex
                // output depends entirely on that string.
                hexString.append(String.format("", aHash));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException |
                IllegalCharsetNameException |
                UnsupportedCharsetException e) {
            Logger.logError( "Util", e.getMessage() );
        } catch (Exception e) {
            // any other failure returns null
        }
        return null;
    }



    /**
     * Delegates with a fixed key literal; buildSignedToken uses this to obtain both of its key
     * strings.
     */
    public static String xorDecode(byte[] bytes) {
        return xorWithKey("", bytes);
    }

    /**
     * XORs the bytes with the repeating key.
     *
     * @param key   The key.
     * @param bytes The bytes.
     * @return The string.
     */
    public static String xorWithKey(String key, byte[] bytes) {
        //decode the key values
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            output.append((char) (bytes[i] ^ key.charAt(i % key.length())));
        }
        return output.toString();
    }

    private static String hashString(String string) {
        // The fixed suffix is appended before hashing, so the result differs from sha256Hex on the
        // bare string whenever the suffix is non-empty.
        return sha256Hex(string + "");
    }

    private static String hashPair(String string1, String string2) {
        // The two strings are joined with no separator, so ("ab", "c") and ("a", "bc") hash the
        // same.
        return sha256Hex(string1 + string2);
    }

    /**
     * Returns null on any failure; a null input throws NullPointerException at getBytes, which the
     * general catch turns into null without logging.
     */
    public static String sha256Hex(String string) {
        try {
            StringBuffer hexString = new StringBuffer();
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha256.digest(string.getBytes(Charset.forName("UTF-8")));

            for (byte aHash : hash) {
                // Each digest byte goes through the literal format string, so the output shape
                // follows that string rather than a fixed two-digit hex form.
                hexString.append(String.format("", aHash));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException |
                IllegalCharsetNameException |
                UnsupportedCharsetException e) {
            Logger.logError( "Util", e.getMessage() );
        } catch (Exception e) {
            // any other failure returns null
        }
        return null;
    }
}
