package behavior.sensor;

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
            for (count = 1; current < length; count++) {
                if (value != input.charAt(current)) {
                    break;
                }
                current++;
            }

            if (count > 1) {
                out.append(String.valueOf(count));
            }

            out.append(value);
            index = current;
        }

        return out.toString();
    }
}
