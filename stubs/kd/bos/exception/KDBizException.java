package kd.bos.exception;

/**
 * Stand-in for the host platform: a business error that the host reports.
 */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
