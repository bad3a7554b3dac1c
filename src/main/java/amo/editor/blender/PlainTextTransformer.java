package amo.editor.blender;

import java.io.File;

/**
 * The same as the one of XmlTextTransformer but add a production 
 * chacking bassd on file length 
 */
public class PlainTextTransformer extends  XmlTextTransformer {
     /**
      * Model stylesheets for this transformer must declare text output.
      */
     public static final String[] MODEL_CHECKING_XPATHS
             = new String[]{
                 "/stylesheet",
                 "/stylesheet/output[@method='text']"
             };
    /**
     * Output of zero or one byte counts as a failed transform.
     */
    @Override
    boolean  checkTransformSucceeded(File outputFile, File xsltFile, File xmlDataFile ){
        return outputFile.length() >1;
    }
     
}
