/*
 * Static helpers for byte and hex conversion, a nibble-based scrambling scheme for 16-byte blocks,
 * date-range checks and small UI tasks. encryptData takes 16 random bytes from randomGenerator,
 * hides six bits of a table offset in them and encodes up to 8 data bytes into 16 output bytes
 * using LeConstant.SECURITY_TABLE. decryptData reads the offset back from those bits and reverses
 * the encoding. The conversion helpers use different byte orders, so they must be paired with
 * care.
 */
package tw.com.velvetor.ezlock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import tw.com.velvetor.ezlock.bluetoothLE.LeConstant;

/**------------------------------------------------------------------------------------------
 * Class : Utilities
 * Description : Call to perform some useful functions or provide commonly use codes
 *------------------------------------------------------------------------------------------*/

public class Utilities {

    final static String HEXES = "0123456789ABCDEF";

    private static final String logTitle = "Utilities";

    /**
     * Builds 16 bytes from a random UUID string by walking its hex digits in pairs, skipping a
     * hyphen met at a pair boundary, and keeping the ASCII code of the first digit of each pair. A
     * UUID starting with a3 gives 0x61 first, and after four pairs the index reaches 8, meets a
     * hyphen and moves to 9.
     */
    public static byte[] randomGenerator(){

        byte[] randomUUID = new byte[16];
        int randomIndex = 0;

        String ruuid = UUID.randomUUID().toString();

        for(int i=0;i<16;i++){
            if (ruuid.substring(randomIndex, randomIndex + 1).equals("-")) {
                randomIndex += 1;
            }

            String byteString = ruuid.substring(randomIndex, randomIndex + 2);


            byte[] value = byteString.getBytes();  // char to byte array

            if(Utilities.byteToInt(value) == 0){
                value = new byte[]{93};    // 0x5d
            }
            randomUUID[i] = value[0];
            randomIndex += 2;
        }

        Log.d(logTitle, "randomGenerator: "+randomUUID.toString());
        return randomUUID;
    }

    /**
     * Takes at most 16 input bytes, since more throws, encodes only the first 8, and returns a new
     * 16-byte array. Bit 0x10 of random bytes 2 to 7, read high bit first, forms an offset ptr
     * from 0 to 63, so SECURITY_TABLE needs at least 71 entries to cover ptr plus i up to 7.
     */
    public static byte[] encryptData(byte[] data){

        byte[] encodeCodedata=new byte[16];
        byte[] encodeSecData = new byte[16];
        byte[] encodeValue = new byte[16];
        byte[] rdvalue;
        byte mask = (byte)0x10;
        byte mask1 = (byte)0x20;
        byte ptr = 0;

        rdvalue = randomGenerator();
        for(int i=0;i<6;i++){
            ptr <<= 1;
            if((rdvalue[i+2] & mask)!=0){
                ptr += 1;
            }
        }
        byte ptrOffset = ptr;

        for(int j=0;j<data.length;j++){
            encodeValue[j] = data[j];
        }

        // Each data byte becomes two output bytes: its high nibble goes into the low nibble of an
        // even byte and its low nibble into the next odd byte, and each is then XORed with the
        // matching nibble of table entry ptr+i. Bits 0xb0 come from the random byte, and bit 0x40
        // copies the bit of ptr chosen by mask1.
        for(int i=0;i<8;i++){
            byte value;
            value = rdvalue[i*2];
            byte bData = encodeValue[i];
            if((ptr & mask1) !=0 ){
                // For random byte 0x5c, data byte 0xA7 and a set ptr bit, 0x5c & 0xb0 gives 0x10,
                // and 0x10 | 0x40 | 0xA gives 0x5A before the XOR.
                value = (byte) (value & 0xb0 | 0x40 | (bData >>4 & 0x0f));
            }else{
                value = (byte) (value & 0xb0 | 0x00 | (bData >>4 & 0x0f));
            }

            value = (byte) (value ^(LeConstant.SECURITY_TABLE[ptrOffset+i] >> 4 & 0xf));

            encodeSecData[i*2] = value;

            // mask1 starts at 0x20 and shifts right once per output byte, so bit 0x40 of output
            // bytes 0 to 5 holds ptr's six bits from high to low.
            mask1 = (byte)(mask1>>1);
            if(mask1==0){
                mask1=(byte)0x80;
            }

            value = rdvalue[i*2+1];
            if((ptr & mask1) !=0 ){
                value = (byte) (value & 0xb0 | 0x40 | (bData & 0x0f));
            }else{
                value = (byte) (value & 0xb0 | 0x00 | (bData & 0x0f));
            }
            value = (byte) (value ^(LeConstant.SECURITY_TABLE[ptrOffset+i] & 0xf));
            encodeSecData[i*2+1] = value;

            mask1 = (byte)(mask1>>1);
            if(mask1==0){
                mask1=(byte)0x80;
            }
            for(int j=0;j<encodeSecData.length;j++){
                encodeCodedata[j] = encodeSecData[j];
            }

        }

        Log.d(logTitle, "encodeCodedata: "+encodeCodedata.toString());
        return encodeCodedata;
     }

     /**
      * Reverses encryptData. It takes at most 16 bytes and returns 16 bytes, of which only the
      * first 8 hold decoded data and the rest are zero.
      */
     public static byte[] decryptData(byte[] data){
         byte[] decodeCodedata =new byte[16];
         byte[] decodeValue = new byte[16];
         byte[] decodeSecData = new byte[16];
         byte ptr = 0;

         for(int j=0;j<data.length;j++){
             decodeValue[j] = data[j];
         }

         // Rebuilds ptr from bit 0x40 of the first six bytes, high bit first, matching the order
         // in which encryptData's mask1 placed them.
         for(byte i=0;i<6;i++){
             ptr = (byte) (ptr<<1);
             if((decodeValue[i] & 0x40) !=0)
                 ptr++;
         }

         for(byte i=0;i<8;i++){
             byte value;
             // XOR with the same table nibbles restores each data nibble. The even byte's low
             // nibble becomes the high half of the byte and the odd byte's low nibble becomes the
             // low half.
             value =(byte) ((decodeValue[i*2] & 0x0f)^((LeConstant.SECURITY_TABLE[ptr+i] >> 4 ) & 0xf));
             value = (byte)(value << 4);
             value = (byte) (value | (decodeValue[i*2+1] & 0x0f)^(LeConstant.SECURITY_TABLE[ptr+i] & 0xf));
             decodeSecData[i] = value;
         }

         for(int j=0;j<8;j++){
             decodeCodedata[j] = decodeSecData[j];
         }

         Log.d(logTitle, "decodeSecurityData: "+ decodeCodedata.toString());
         return decodeCodedata;

     }

    /**
     * Reads the first two bytes as a little-endian signed short, so at least two bytes are needed;
     * {0x34, 0x12} gives 4660 and {0xFF, 0xFF} gives -1.
     */
    public static Integer byteToInt(byte[] raw) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(raw);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return (int) byteBuffer.getShort();
    }

    /**
     * Returns four bytes in ByteBuffer's default big-endian order, so 258 gives {0, 0, 1, 2}.
     */
    public static byte[] intToByte(int raw){
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.putInt(raw);
        return byteBuffer.array();
    }

    /**
     * Reads 2 or 4 bytes as big-endian, so {0x01, 0x02} gives 258. Any other length returns 0, and
     * a 4-byte input with its top bit set comes out negative.
     */
    public static int byteArrayToInt(byte[] b) {
        int value = 0;
        if(b.length ==4){
            for (int i = 0; i < 4; i++) {
                int shift = (4 - 1 - i) * 8;
                value += (b[i] & 0x000000FF) << shift;
            }
        }else if(b.length ==2){
            for(int i =0;i<2;i++){
                int shift = (2 - 1 - i) * 8;
                value += (b[i] & 0x000000FF) << shift;
            }
        }else{
            return 0;
        }
        return value;
    }

    /**
     * Turns each pair of hex digits into one character, so "4142" gives "AB"; an odd length throws
     * on the last substring.
     */
    public static String getAscii(String hex) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            String str = hex.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    /**
     * Writes two upper-case digits per byte, high nibble first, so {0x0F, 0xA0} gives "0FA0"; null
     * input returns null.
     */
    public static String getHex(byte[] raw) {
        if(raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4))
                    .append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Expects an even number of hex digits, since an odd length throws on the last pair. A non-hex
     * character makes Character.digit return -1, which corrupts that byte.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)+ Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }



    /**
     * Returns true only when the end is strictly after the start, so equal times give false. A
     * string that fails to parse is logged and leaves its Date at the moment it was created, and
     * the comparison still runs.
     */
    public static boolean validDateRange(String fromDateTimeStr, String toDateTimeStr){

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy|HH:mm");
        Date fromDateTime = new Date();
        Date toDateTime = new Date();

        Log.d(logTitle, "validDateRange fromDateTimeStr="+fromDateTimeStr);
        Log.d(logTitle, "validDateRange toDateTimeStr="+toDateTimeStr);

        // Get entered Start Date & Time
        try {
            fromDateTime = sdf.parse(fromDateTimeStr);
            toDateTime = sdf.parse(toDateTimeStr);

        } catch (ParseException e) {
            Log.e(logTitle, e.getLocalizedMessage());
        }

        return toDateTime.after(fromDateTime);
    }


    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Nothing is hidden when no view has focus, because the window token is taken from the
        // focused view.
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    // Display alert dialog message
    public static void showAlertMessage(Context context, String title, String message){
        // Builds the dialog with a custom centered title view and adds a leading # to the message.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // title
        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setBackgroundColor(Color.DKGRAY);
        titleText.setPadding(10, 10, 10, 10);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(20);
        alertDialogBuilder.setCustomTitle(titleText);
        // message
        alertDialogBuilder.setMessage("#"+message);
        // set OK button
        alertDialogBuilder.setNeutralButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // set position of OK button
        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // The button and message view are looked up only after show(), because the dialog's views
        // exist only once it is shown.
        LinearLayout.LayoutParams neutralButtonLL = (LinearLayout.LayoutParams) nbutton.getLayoutParams();
        neutralButtonLL.gravity = Gravity.CENTER;
        nbutton.setLayoutParams(neutralButtonLL);
        // set alignment of message
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }
}
