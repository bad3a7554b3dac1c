/*
 * Wraps an Apache Axis dynamic Call aimed at one SOAP endpoint and namespace. Both are read from
 * config keys unless they were set beforehand. setConfig triggers init, which builds the Call;
 * invoke then sends a named operation with positional arguments. requestForObject adds a reply
 * protocol on top: it appends optional count and offset arguments and expects a map reply. An
 * "error" flag in that reply becomes an IOException carrying the "message" entry; otherwise the
 * "result" entry is returned. requestForArray and requestForHashMap cast that payload to the type
 * the caller expects.
 */
package amo.editor.blender.model.webservice;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.MergingConfigurable;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class WebServiceAdapter implements MergingConfigurable {
    
    /**
     * Stays null until init succeeds; invoke refuses to run without it.
     */
    protected Call call;
    protected String nameSpace;
    protected String endPoint;
    protected AbstractConfig config;
    /**
     * Default config keys; change them before setConfig, because init reads them at that point.
     */
    protected String endPointConfKey = "modelWsdl.batch.url";
    protected String nameSpaceConfKey = "modelWsdl.batch.nameSpace";

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getEndPointConfKey() {
        return endPointConfKey;
    }

    public void setEndPointConfKey(String endPointConfKey) {
        this.endPointConfKey = endPointConfKey;
    }

    public String getNameSpaceConfKey() {
        return nameSpaceConfKey;
    }

    public void setNameSpaceConfKey(String nameSpaceConfKey) {
        this.nameSpaceConfKey = nameSpaceConfKey;
    }
    
    public AbstractConfig getConfig() {
        return this.config;
    }
    
    /**
     * Rebuilds the Call right away. An endPoint set after this has no effect until init runs
     * again, while nameSpace is read on every invoke.
     */
    public void setConfig(AbstractConfig config) {
        this.config = config;
        init();
    }
    
    /**
     * Endpoint and namespace set explicitly take priority, because config only fills them while
     * they are null. Once filled, a later config change does not refresh them.
     */
    public boolean init() {
        if (null == endPoint) {
            endPoint = config.getValue(endPointConfKey);
        }
        if (null == nameSpace) {
            nameSpace = config.getValue(nameSpaceConfKey);
        }
        
        try {
            // If the URL cannot be built, the error is logged and false is returned; any Call
            // built earlier stays in place.
            URL endpointURL = new URL(endPoint);
            Service service = new Service();
            call = (Call) service.createCall();
            call.setTargetEndpointAddress(endpointURL);
        } catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "{0}", ex.getMessage());
            return false;
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "{0}", ex.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Throws AxisFault instead of calling through a missing Call.
     */
    public Object invoke(String method, Object[] args) throws AxisFault {
        if (null == call) {
            throw new AxisFault("No web service call for end point " + endPoint);
        }
        return call.invoke(nameSpace, method, args);
    }
    
    /**
     * Boxing the ints means they are never null, so this overload always appends both count and
     * offset.
     */
    public Object[] requestForArray(String methodName, Object[] arguments, int count, int offset) throws IOException {
        return requestForArray(methodName, arguments, (Integer) count, (Integer) offset);
    }
    
    public Object[] requestForArray(String methodName, Object[] arguments, Integer count, Integer offset) throws IOException {
        return (Object[]) requestForObject(methodName, arguments, count, offset);
    }
    
    /**
     * A null payload fails here too: a reply that is not a map, or one without "result", makes
     * requestForObject return null, and that ends in the IOException below.
     */
    public HashMap requestForHashMap(String methodName, Object[] arguments, Integer count, Integer offset) throws IOException {
        Object result = requestForObject(methodName, arguments, count, offset);
        if (result instanceof HashMap) {
            return (HashMap) result;
        } else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unexpected data type returns by ws : {0}", null == result ? "null" : result.getClass().getSimpleName());
            throw new IOException("Unexpected data type returns by ws");
        }
    }
    
    /**
     * Arguments are sent in the order given arguments, then count, then offset, skipping whichever
     * is null. For example, arguments {"a"} with count 10 and offset null send ["a", 10]. With
     * count null and offset 5, the offset takes count's position.
     */
    public Object requestForObject(String methodName, Object[] arguments, Integer count, Integer offset) throws IOException {
        try {
            
            ArrayList args = new ArrayList();
            if (null != arguments) {
                for (int i = 0; i < arguments.length; i++) {
                    args.add(arguments[i]);
                }
            }
            if (null != count) {
                args.add(count);
            }
            if (null != offset) {
                args.add(offset);
            }
            if (verbose) {
                Logger.getLogger(getClass().getName()).log(Level.FINEST, "call methode {0} with args {1}", new String[]{methodName, args.toString()});
            }
            Object result = invoke(methodName, args.toArray());
            // A reply that is not a map, including null, is logged and answered with null rather
            // than an exception.
            if (!(result instanceof HashMap)) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Not hahsmap result");
                return null;
            }
            HashMap resultMap = (HashMap) result;
            // The flag is read through Boolean.valueOf of its text, so only a value whose text is
            // "true" in any case marks an error. Without the key, the reply counts as a success.
            Boolean hasError = resultMap.containsKey("error") ? Boolean.valueOf(resultMap.get("error").toString()) : Boolean.FALSE;
            if (hasError) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Result contains error");
                // A message that is missing, null or empty each gets its own IOException; only a
                // non-empty message reaches the generic "WS Error" text.
                if (!resultMap.containsKey("message")) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Result error not specified (error property not provided)");
                    throw new IOException("Unspecified WS Error (error property not provided)");
                }
                Object errorMessage = resultMap.get("message");
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Result error message : {0}", errorMessage);
                if (null == errorMessage) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Result error not specified (error property Is Null)");
                    throw new IOException("Unspecified WS Error (error property Is Null");
                }
                if (errorMessage.toString().isEmpty()) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Result error not specified (error property Is empty)");
                    throw new IOException("Unspecified WS Error (error property Is empty");
                }
                throw new IOException("WS Error : " + errorMessage.toString());
            }
            
            // A successful reply without "result" returns null, the same as a reply that is not a
            // map.
            if (!resultMap.containsKey("result")) {
                return null;
            }

            return resultMap.get("result");
        } catch (AxisFault ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "{0}", ex.getMessage());
            throw ex;
        }
    }
    
    /**
     * Controls only the FINEST log line that shows the method and its arguments before each call.
     */
    protected boolean verbose = false;
    
    /**
     * 
     * @return true if verbose
     */
    public boolean isVerbose() {
        return verbose;
    }
    
    /**
     * Set verbose
     * @param verbose
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    /**
     * Set verbose. 0 is consider as false, other as true
     * @param verbose 
     */
    public void setVerbose(int verbose) {
        // 0 gives false and any other value, negative ones included, gives true.
        this.verbose = (verbose != 0);
    }
    
    /**
     * Set verbose. String "verbose","yes","on","1","enable","enabled" are considered as true
     * @param verbose 
     */
    public void setVerbose(String verbose) {
        // The leading space plus trim makes a null argument the text "null", which does not match,
        // so it gives false instead of throwing. " On " becomes "on" and gives true.
        this.verbose = ((" " + verbose).trim().toLowerCase().matches("^(?:1|on|enabled?|verbose|yes)$"));
    }
}
