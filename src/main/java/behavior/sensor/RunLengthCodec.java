/*
 * Converts between plain strings and the run-length form described on the class, and decode
 * reverses encode, so "111" encodes to "3\1" and decodes back.
 */
package behavior.sensor;

/** Run-length code: a count before a repeated character; a digit or backslash taken literally is escaped with a backslash. */
public class RunLengthCodec {
    public static String decode(String input) {
        int length = input.length();
        StringBuilder output = new StringBuilder();

        int index = 0;
        while (index < length) {
            int start = index + 1;
            int value = 1;
            char token = input.charAt(index);
            index = start;

            // A leading digit starts a count that absorbs the digits after it, and the first
            // non-digit becomes the repeated character, so "12x" yields twelve x characters.
            if (Character.isDigit(token)) {
                value = token - 48;

                while (index < length) {
                    char next = input.charAt(index++);
                    if (!Character.isDigit(next)) {
                        token = next;
                        break;
                    }
                    value = value * 10 + (next - 48);
                }
            }
            // A backslash makes the next character literal, which lets "3\1" decode to "111"; a
            // backslash at the very end is kept as itself.
            if (token == '\\' && index < length) {
                token = input.charAt(index++);
            }

            for (int i = 0; i < value; i++) {
                output.append(token);
            }
        }

        return output.toString();
    }

    public static String encode(String input) {
        int length = input.length();
        StringBuilder out = new StringBuilder();

        int index = 0;
        while (index < length) {
            int current = index + 1;
            char value = input.charAt(index);

            int count;
            // Extends the run while characters match; for "aaab" it stops at index 3 with count 3,
            // giving "3a", then "b" alone, so the output is "3ab".
            for (count = 1; current < length; count++) {
                if (value != input.charAt(current)) {
                    break;
                }
                current++;
            }

            // Runs of one get no count, which matches decode's default of 1.
            if (count > 1) {
                out.append(String.valueOf(count));
            }

            if (Character.isDigit(value) || value == '\\') {
                out.append('\\');
            }
            out.append(value);
            index = current;
        }

        return out.toString();
    }
}
