/*
 * Converts between bytes and standard Base64 text, using one 65-character alphabet with the 64
 * digits at indexes 0 to 63 and '=' at 64. Encoding turns each 3-byte group into 4 characters and
 * pads a short last group with '='. Decoding reverses this and reads the index 64 of '=' as the
 * end of a group.
 */
package cysavan;

public class Base64Codec
{
    public static String base64Encode(byte[] input)
    {
        if(input == null)
            return null;

        StringBuilder base64 = new StringBuilder(4 * input.length / 3);

        for(int i = 0; i < input.length; i += 3)
        {
            // The top six bits of the first byte pick the first character. Its low two bits wait
            // in remaining, moved up to the top of the next 6-bit index.
            base64.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt((input[i] & 0xFC) >> 2));

            int remaining = (input[i] & 0x03) << 4;

            if((i + 1) < input.length)
            {
                // Shift binds tighter than '|', so this is remaining | (high nibble >> 4). For
                // "Ma" (0x4D, 0x61): 19 gives 'T', then 16 | 6 = 22 gives 'W', and the leftover 4
                // gives 'E' plus one '=', so "TWE=".
                base64.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(remaining | (input[i + 1] & 0xF0) >> 4));
                remaining = (input[i + 1] & 0x0F) << 2;

                if((i + 2) < input.length)
                {
                    base64.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(remaining | (input[i + 2] & 0xC0) >> 6));
                    base64.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt((input[i + 2] & 0x3F)));
                }
                else
                {
                    base64.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(remaining));
                    base64.append("=");
                }
            }
            else
            {
                base64.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(remaining));
                base64.append("==");
            }
        }

        return(base64.toString());
    }

    public static byte[] base64Decode(String input)
            throws Exception
    {
        if(input == null)
            return(null);

        if((input.length() % 4) != 0)
            throw new Exception("Invalid base64 input");

        // Three bytes per four characters, less one for each character from the first '=' to the
        // end: "TWE=" gives 3 - 1 = 2 bytes.
        byte decoded[] = new byte[((input.length() * 3) / 4) - (input.indexOf('=') > 0 ? (input.length() - input.indexOf('=')) : 0)];

        char inChar[] = input.toCharArray();

        int index = 0;
        int accum[] = new int[4];

        for(int i = 0; i < inChar.length; i += 4)
        {
            accum[0] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=").indexOf(inChar[i]);
            accum[1] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=").indexOf(inChar[i + 1]);
            accum[2] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=").indexOf(inChar[i + 2]);
            accum[3] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=").indexOf(inChar[i + 3]);

            decoded[index++] = (byte)((accum[0] << 2) | (accum[1] >> 4));

            // For "TWE=", indexes 19, 22, 4, 64 give (76 | 1) = 0x4D, then 352 | 1, which the byte
            // cast cuts to 0x61. The 64 of '=' stops a third byte.
            if(accum[2] < 64)
            {
                decoded[index++] = (byte)((accum[1] << 4) | (accum[2] >> 2));

                if(accum[3] < 64)
                    decoded[index++] = (byte)((accum[2] << 6) | accum[3]);
            }
        }

        return(decoded);
    }
}
