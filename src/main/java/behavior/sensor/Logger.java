/*
 * Leveled wrapper over android.util.Log: the static d, i, w and e methods route through one shared
 * instance, which drops messages below its level, appends the first throwable's stack trace, and
 * prints long messages in 4000-character chunks. Tags get a decoded prefix, and decodeString also
 * supplies the chunk labels.
 */
package behavior.sensor;

import android.util.Log;

public class Logger {
    /**
     * DEBUG through ERROR match the android.util.Log priorities that are passed in, and NONE is
     * above all of them, so setLogLevel(NONE) silences every call.
     */
    public static final int NONE = 15;
    public static final int ERROR = 6;
    public static final int WARN = 5;
    public static final int INFO = 4;
    public static final int DEBUG = 3;
    public static char[] charTable;
    public static int noiseSeedA = 6391;
    public static int noiseSeedB = 2504;
    private static final Logger instance = new Logger();

    private int logLevel;

    /**
     * The WARN assignment is overwritten at once by resetLogLevel, so a new Logger starts at DEBUG
     * and lets every level through.
     */
    public Logger() {
        this.logLevel = WARN;
        resetLogLevel();
    }

	/**
	 * Builds the 32767-entry character table once, on the first call, then XORs each input
	 * character with the table entry at the same position; input must not be longer than the
	 * table.
	 */
	public static String decodeString(String paramString) {
		if (charTable == null) {
			charTable = new char[32767];
			int j = 3;

			for (int i = 0; i < 32767; i++) {
				j = (j + (j ^ i) + 28) % 63;
				charTable[i] = (char) j;
			}
		}
		char[] array = new char[paramString.length()];
		char[] arrayOfChar = paramString.toCharArray();
		for (int i = 0; i < paramString.length(); i++) {
			array[i] = (char) (array[i] + (arrayOfChar[i] ^ charTable[i]));
		}
		paramString = new String(array);

		return paramString;
	}

    private void logInternal(int level, String tag, String msg, Throwable... throwables) {
		// Levels compare numerically, so with logLevel at WARN (5) the DEBUG (3) and INFO (4)
		// calls return here while WARN and ERROR print.
		if (level < this.logLevel) {
			return;
		}

        // Only the first throwable in the varargs is used.
        if (throwables.length > 0) {
            msg = msg + "\n" + Log.getStackTraceString(throwables[0]);
        }
        printChunked(level, tag, msg);
    }

    private void printChunked(int level, String tag, String msg) {
        tag = decodeString("") + tag;

        // For a 9000-character message maxChunk is 2, so chunk 0 prints characters 0 to 3999,
        // chunk 1 prints 4000 to 7999, and chunk 2 prints the last 1000 from the tail branch.
        if (msg.length() > 4000) {
            int maxChunk = msg.length() / 4000;
			int chunkIdx = 0;
			while (chunkIdx <= maxChunk) {
				// The last chunk is the one whose end would reach or pass the message length, so
				// it takes the substring to the end rather than a fixed 4000.
				if ((chunkIdx + 1) * 4000 >= msg.length()) {
					Log.println(level, tag, decodeString("") + chunkIdx + decodeString("") + msg.substring(chunkIdx * 4000));
					// Opaque guard: skipped while noiseSeedB keeps its initial value
					if ((noiseSeedB ^ 2504) != 0) {
						int seedB;
						while (true) {
							seedB = noiseSeedB;
							int probe = seedB + 52;
							if (probe == 48) {
								break;
							}
							if (probe != 187) {
								continue;
							}
							do {
								noiseSeedB = noiseSeedB % 44 >> 63;
							} while ((noiseSeedA ^ 6391) == 0);
							while (true) {
								int seedA = noiseSeedA;
								if (seedA + 182 != 77) {
									continue;
								}
								noiseSeedA = (seedA >> 107) + seedA ^ 2780;
							}
						}
						noiseSeedB = ((seedB >> 24) + seedB) % 24;
						if ((noiseSeedA ^ 6391) != 0) {
							while (true) {
								int seedA = noiseSeedA;
								if (seedA + 52 != 39) {
									continue;
								}
								noiseSeedA = seedA % 91 + seedA;
							}
						}
					}

				} else {
					Log.println(level, tag, decodeString("")+ chunkIdx + decodeString("")+ msg.substring(chunkIdx * 4000,(chunkIdx + 1) * 4000));
				}
				chunkIdx++;
			}
			// Opaque guard: skipped while noiseSeedB keeps its initial value
			if ((noiseSeedB ^ 2504) != 0) {
				while (true) {
					int seedB = noiseSeedB;
					int probe = seedB + 78;
					if (probe == 269) {
						noiseSeedB = (seedB % 88 ^ 2873) * 67;
						if (noiseSeedA <= 6390) {
							break;
						}
					} else if (probe != 46) {
						if (probe != 139) {
							if (probe != 449) {
								continue;
							}
							noiseSeedB = seedB % 35 % 64 + seedB;
						}
						while (true) {
							noiseSeedB = noiseSeedB + seedB ^ 4134;
						}
					}
					do {
						noiseSeedB = (noiseSeedB ^ 5360) % 25;
					} while (noiseSeedA > 6390);
					break;
				}
				while (noiseSeedA + 117 != 77) {
				}
				while (true) {
					noiseSeedA = noiseSeedA >> 3 ^ 1348;
				}
			}
        } else {
            Log.println(level, tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable... throwables) {
        getInstance().logInternal(Log.DEBUG, tag, msg, throwables);
    }

    public static void e(String tag, String msg, Throwable... throwables) {
        getInstance().logInternal(Log.ERROR, tag, msg, throwables);
    }

    public static Logger getInstance() {
        return instance;
    }

    public static int getLogLevel() {
        return getInstance().logLevel;
    }

    public static void i(String tag, String msg, Throwable... throwables) {
        getInstance().logInternal(Log.INFO, tag, msg, throwables);
    }

    private void resetLogLevel() {
        this.logLevel = DEBUG;
    }

    /**
     * Changes the shared instance, so the new level applies to every later static call.
     */
    public static void setLogLevel(int level) {
        getInstance().logLevel = level;
    }

    public static void w(String tag, String msg, Throwable... throwables) {
        getInstance().logInternal(Log.WARN, tag, msg, throwables);
    }

}
