/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package amo.editor.blender;

public class MissgingArgumentException  extends RuntimeException{
    public MissgingArgumentException() {
    }

    public MissgingArgumentException(String msg) {
        super(msg);
    }
    
}
