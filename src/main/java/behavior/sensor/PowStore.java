/*
 * Holds, as one shared in-memory instance, the last stored sensor data with its server signal and
 * that signal's SHA-256 hash, plus the last PoW response. Every accessor is synchronized, so the
 * three values from one put are read together consistently. Nothing is persisted; a new process
 * starts empty.
 */
package behavior.sensor;

/**
 * Keeps, in memory, the last reliable sensor data with its server signal, and the last PoW result.
 */
public class PowStore {
    private static final PowStore instance = new PowStore();
    private String sensorData;
    /**
     * Empty-string defaults let readers of the signal and the PoW response get a value before
     * anything is stored.
     */
    private String serverSignal = "";
    private String lastSSHash;
    private String powResponse = "";

    public static PowStore getInstance() {
        return instance;
    }

    public synchronized void put(String sensorData, String serverSignal) {
        this.sensorData = sensorData;
        this.serverSignal = serverSignal;
        // The hash is computed once at put time, so getLastSSHash always matches the signal stored
        // with it.
        this.lastSSHash = TraceEncoder.hashStringSHA256(serverSignal);
    }

    public synchronized boolean isValid() {
        // Null or empty data counts as not valid.
        return sensorData != null && !sensorData.isEmpty();
    }

    public synchronized String get() {
        return sensorData;
    }

    public synchronized String getServerSignal() {
        return serverSignal;
    }

    public synchronized String getLastSSHash() {
        return lastSSHash;
    }

    public synchronized void savePoWResponse(String response) {
        powResponse = response;
    }

    public synchronized String getPoWResponse() {
        return powResponse;
    }
}
