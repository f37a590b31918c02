package net.velberio.plusnetworking;

/**
 * Pairs a host pattern with one or more certificate pins.
 */
public class CertificatePinningRule {
    final String hostPattern;
    final String[] pins;

    /**
     * Accepts zero pins or null arguments; nothing is validated here.
     */
    public CertificatePinningRule(String hostPattern, String... pins) {
        this.hostPattern = hostPattern;
        this.pins = pins;
    }
}
