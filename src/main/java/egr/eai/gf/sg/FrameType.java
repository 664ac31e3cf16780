package egr.eai.gf.sg;

/**
 * frame forming: circular or rectangular?
 * 
 */
public enum FrameType {
    /**
     * Used for both a hole primitive's outer shape and its hole shape.
     */
    Circular, Rectangular
} /* enum FrameType */
