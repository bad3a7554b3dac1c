/*
 * STAND-IN for the SOAP model server, another program that can't be had here.
 * It serves the XSL files of a folder, each named <id>__<name>.xsl, through
 * Axis 1.4's own server classes (SimpleAxisServer, an RPC SOAPService), and
 * records each reported merge in merges.log in that folder, one line each.
 *
 * Start, on localhost :
 *   java -cp target/amo-editor-blender-1.0.jar stubs/modelserver/ModelServer.java <port> <models folder>
 * Endpoint : http://localhost:<port>/axis/services/ModelServer
 */
package modelserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.axis.utils.ClassUtils;

public class ModelServer {

    public static final String SERVICE_NAME = "ModelServer";
    public static final String MERGES_FILE = "merges.log";

    /**
     * What Axis describes of the service : an interface, as Axis 1.4 can't
     * read the code that Java 17 compiles when it looks for parameter names
     */
    public interface Operations {

        HashMap getMergingModels() throws IOException;

        HashMap getModel(String modelId) throws IOException;

        HashMap setMergeDone(String modelId, String dataId) throws IOException;

        HashMap setMergeDone(String modelId, String dataId, String outputFileName) throws IOException;
    }

    /**
     * The models of a folder and the merges reported on them
     */
    public static class Models implements Operations {

        static final Pattern MODEL_FILE_NAME = Pattern.compile("^(.+?)__(.+)\\.xsl$");
        protected final File folder;

        public Models(File folder) {
            this.folder = folder;
        }

        /**
         * @return {"result" : array of the models}, or an error when the
         * folder can't be read
         */
        @Override
        public HashMap getMergingModels() throws IOException {
            File[] files = folder.listFiles();
            if (null == files) {
                return error("models folder not readable " + folder);
            }
            List<HashMap> models = new ArrayList<>();
            for (File file : files) {
                HashMap model = model(file);
                if (null != model) {
                    models.add(model);
                }
            }
            return answer(models.toArray(new HashMap[0]));
        }

        /**
         * @return {"result" : the model}, or an error for an unknown model id
         */
        @Override
        public HashMap getModel(String modelId) throws IOException {
            File[] files = folder.listFiles((File dir, String name) -> name.startsWith(modelId + "__"));
            HashMap model = null == files || files.length == 0 ? null : model(files[0]);
            return null == model ? error("unknown model id " + modelId) : answer(model);
        }

        @Override
        public HashMap setMergeDone(String modelId, String dataId) throws IOException {
            return setMergeDone(modelId, dataId, "");
        }

        @Override
        public synchronized HashMap setMergeDone(String modelId, String dataId, String outputFileName) throws IOException {
            try (Writer out = new FileWriter(new File(folder, MERGES_FILE), StandardCharsets.UTF_8, true)) {
                out.write(modelId + ";" + dataId + ";" + outputFileName + System.lineSeparator());
            }
            return answer(Boolean.TRUE);
        }

        /**
         * @return the model of an XSL file named id__name.xsl, else null
         */
        protected HashMap model(File xsl) throws IOException {
            Matcher m = MODEL_FILE_NAME.matcher(xsl.getName());
            if (!m.matches()) {
                return null;
            }
            HashMap<String, String> model = new HashMap<>();
            model.put("modelId", m.group(1));
            model.put("modelName", m.group(2));
            model.put("xsl", new String(Files.readAllBytes(xsl.toPath()), StandardCharsets.UTF_8));
            return model;
        }

        protected HashMap answer(Object result) {
            HashMap<String, Object> answer = new HashMap<>();
            answer.put("result", result);
            return answer;
        }

        protected HashMap error(String message) {
            HashMap<String, Object> answer = new HashMap<>();
            answer.put("error", Boolean.TRUE);
            answer.put("message", message);
            return answer;
        }
    }

    /**
     * Serves the models of a folder on localhost
     *
     * @param port listening port, 0 for a free one
     * @param folder folder of the models
     * @return the port listened to
     */
    public int start(int port, File folder) throws Exception {
        Models models = new Models(folder);
        SOAPService service = new SOAPService(new RPCProvider() {
            @Override
            protected Object makeNewServiceObject(MessageContext msgContext, String clsName) {
                return models;
            }
        });
        service.setOption("className", Operations.class.getName());
        service.setOption("allowedMethods", "*");
        ClassUtils.setClassLoader(Operations.class.getName(), Operations.class.getClassLoader());
        SimpleProvider provider = new SimpleProvider();
        provider.deployService(SERVICE_NAME, service);
        // its engine is static : one stand-in a JVM
        SimpleAxisServer server = new SimpleAxisServer();
        server.setMyConfig(provider);
        server.setServerSocket(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        server.start(true);
        return server.getServerSocket().getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage : ModelServer <port> <models folder>");
            System.exit(1);
        }
        int port = new ModelServer().start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Model server stand-in on http://localhost:" + port + "/axis/services/" + SERVICE_NAME);
        Thread.currentThread().join();
    }
}
