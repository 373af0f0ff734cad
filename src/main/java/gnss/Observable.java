/*
 * Holds one satellite measurement: identity, constellation, week, receive time, pseudorange,
 * carrier phase, loss-of-lock flag, range rate, accumulated delta range, carrier frequency and
 * signal strength. The constructor sets every field except timePacket, which stays 0.0. Only the
 * constellation has a getter; toString prints a subset of the fields.
 */
package gnss;

public class Observable {

    double timePacket;

    int satelliteId,
        constellation,
        weekNumber;

    double tRxSeconds,
           pseudorange,
           carrierPhase;

    /**
     * Holds the loss-of-lock flag as passed to the constructor.
     */
    boolean LLI;
    double pseudorangeRateMetersPerSecond;
    double accumulatedDeltaRangeMeters;
    float carrierFrequency;
    double snrInDb; // Signal/Noise Ratio (dB)
    float CnDbHz;
    /**
     * Set from the constructor's last argument, separately from tRxSeconds.
     */
    double time;

    public int getConstellation() {
        return constellation;
    }

    public Observable(int satelliteId, int constellation, int weekNumber,
                      double tRxSeconds, double pseudorange, double carrierPhase,
                      boolean LLI, double pseudorangeRateMetersPerSecond,
                      double accumulatedDeltaRangeMeters, float carrierFrequency,
                      double snrInDb, float cnDbHz, double time) {
        this.satelliteId = satelliteId;
        this.constellation = constellation;
        this.weekNumber = weekNumber;
        this.tRxSeconds = tRxSeconds;
        this.pseudorange = pseudorange;
        this.carrierPhase = carrierPhase;
        this.LLI = LLI;
        this.pseudorangeRateMetersPerSecond = pseudorangeRateMetersPerSecond;
        this.accumulatedDeltaRangeMeters = accumulatedDeltaRangeMeters;
        this.carrierFrequency = carrierFrequency;
        this.snrInDb = snrInDb;
        CnDbHz = cnDbHz;
        this.time = time;
    }

    @Override
    public String toString() {
        return "Observable{" +
                "satelliteId=" + satelliteId +
                ", constellation=" + constellation +
                ", pseudorange=" + pseudorange +
                ", pseudorangeRateMetersPerSecond=" + pseudorangeRateMetersPerSecond +
                ", CnDbHz=" + CnDbHz +
                '}';
    }
}
