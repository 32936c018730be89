// Stand-in for the platform's business exception: a RuntimeException carrying a message for the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
