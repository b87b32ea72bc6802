// Stand-in of the platform's web API gateway, not the real platform: it takes HTTP calls on
// 127.0.0.1 and hands them to the plug-ins of kd.bd.master, over the in-memory stand-in store.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import javax.validation.constraints.NotEmpty;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * POST /kapi/app/bd/ClassName calls doCustomService of kd.bd.master.ClassName with the JSON body
 * as its params; POST /kapi/app/bd/ClassName/aicommand calls its doAICommand; POST /kapi/v2/bd/path
 * calls the OpenAPI method mapped to /path, each parameter taken from the body's key of its name.
 * The port is the system property webapi.port or the variable WEBAPI_PORT, else 8080.
 */
public class WebApiHost {

    /** The OpenAPI controllers served under /kapi/v2. */
    private static final String[] CONTROLLERS = {"kd.bd.master.GenerateMaterialAndBizInfoApiServiceV2"};

    public static void main(String[] args) throws IOException {
        String port = System.getProperty("webapi.port", System.getenv().getOrDefault("WEBAPI_PORT", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
        server.createContext("/kapi/", WebApiHost::handle);
        server.start();
        System.out.println("Web API host listening on http://127.0.0.1:" + server.getAddress().getPort() + "/kapi/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            JSONObject params = text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = "Only POST is served.";
            } else {
                answer = JSON.toJSONString(call(exchange.getRequestURI().getPath(), params));
            }
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            status = 404;
            answer = "No web API at " + exchange.getRequestURI().getPath();
        } catch (Exception e) {
            status = 500;
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object call(String path, JSONObject params) throws Exception {
        if (path.startsWith("/kapi/v2/bd/")) {
            return callController(path.substring("/kapi/v2/bd".length()), params);
        }
        if (!path.startsWith("/kapi/app/bd/")) {
            throw new NoSuchMethodException(path);
        }
        String[] parts = path.substring("/kapi/app/bd/".length()).split("/");
        Object plugin = Class.forName("kd.bd.master." + parts[0]).getDeclaredConstructor().newInstance();
        if (parts.length > 1 && "aicommand".equals(parts[1])) {
            AICommandEvent event = new AICommandEvent();
            ((AbstractBillWebApiPlugin) plugin).doAICommand(event);
            return event.getResult();
        }
        return ((IBillWebApiPlugin) plugin).doCustomService(params);
    }

    private static Object callController(String mapping, JSONObject params) throws Exception {
        for (String name : CONTROLLERS) {
            Class<?> type = Class.forName(name);
            ApiController controller = type.getAnnotation(ApiController.class);
            for (Method method : type.getMethods()) {
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (controller == null || !"bd".equals(controller.value()) || post == null || !post.value().equals(mapping)) {
                    continue;
                }
                Parameter[] parameters = method.getParameters();
                Object[] args = new Object[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    Object value = params.get(parameters[i].getName());
                    if (parameters[i].isAnnotationPresent(NotEmpty.class) && (value == null || "".equals(value)
                            || value instanceof Collection && ((Collection<?>) value).isEmpty()
                            || value instanceof Map && ((Map<?, ?>) value).isEmpty())) {
                        return CustomApiResult.fail("400", "The parameter " + parameters[i].getName() + " is empty.");
                    }
                    args[i] = JSON.parseObject(JSON.toJSONString(value), parameters[i].getParameterizedType());
                }
                return method.invoke(type.getDeclaredConstructor().newInstance(), args);
            }
        }
        throw new NoSuchMethodException(mapping);
    }
}
