package behavior.sensor;

/**
 * Hands each hidden string back as it is: the strings of this SDK stay hidden.
 */
public class StringDecoder {
    public static String decode(String value) {
        return value;
    }
}
