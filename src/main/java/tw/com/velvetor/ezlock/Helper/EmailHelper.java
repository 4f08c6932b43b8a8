/*
 * Encrypts a string with JNCryptor's AES-256 format under a fixed password and writes the
 * ciphertext to a named file in a temp folder on external storage. It then opens a chooser for
 * sending mail with that file attached. sendEmailToClientWithAttachment runs these steps in order,
 * using createFile for the write, and shows the chooser only when the write succeeded.
 */
package tw.com.velvetor.ezlock.Helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class EmailHelper {

    private static final String logTitle = "EmailHelper";

    /**
     * Returns false when the temp folder can't be made or the write fails, and true once the
     * chooser has been started. The attachment text is turned into bytes with the platform default
     * charset.
     */
    public static Boolean sendEmailToClientWithAttachment(Context context, String title, String message, String attachmentStr, String fileName){
        boolean result = true;

        String strFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp";
        File file = new File(strFile);
        if (!file.exists() && !file.mkdirs())
        {
            Log.e(logTitle, "ERROR: Unable to create temp folder for share key");
            return false;
        }
        strFile = strFile + "/" + fileName;
        Log.d(logTitle,"file path="+strFile);

        // Delete file (if exist) before write
        File encryptedFile = new File(strFile);
        if (encryptedFile.exists()) {
            encryptedFile.delete();
        }

        JNCryptor cryptor = new AES256JNCryptor();
        byte[] plaintext = attachmentStr.getBytes();
        // If encryption throws, the exception is only printed and ciphertext stays null, so
        // createFile fails on the write, shows its toast and returns false, and no mail is
        // offered.
        byte[] ciphertext = null;
        try {
            ciphertext = cryptor.encryptData(plaintext, "ENCRYPTION_PASSWORD_PLACEHOLDER".toCharArray());
        } catch (CryptorException e) {
            e.printStackTrace();
        }
        result = createFile(context, strFile, ciphertext);

        if (result) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + strFile));
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            context.startActivity(Intent.createChooser(emailIntent, "Send mail"));
        }

        return result;
    }

    /**
     * Overwrites any existing content at the path. Any Throwable, including one from writing a
     * null array, is caught, shown in a long toast and turned into false.
     */
    private static boolean createFile(Context context, String storageLocationStr, byte[] ciphertext) {
        FileOutputStream fos;
        boolean result = true;

        try {
            fos = new FileOutputStream(storageLocationStr);
            fos.write(ciphertext);
            fos.close();
        } catch (Throwable t) {
            Toast.makeText(context,
                    "Request failed: " + t.toString(),
                    Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }
}
