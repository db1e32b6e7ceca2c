package com.lh.spooler.printer2;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lh.spooler.JobLocator;
import com.lh.spooler.session.JavaClient;

import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.http.servlet.websocket.WebSocketTestClient;
import de.welreren.spooler.job.command.RepeatJobs_CMD;
import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.command.CreatePrinter_CMD;
import de.welreren.spooler.printer.command.GetPrintersList_CMD;
import de.welreren.spooler.printer.command.SetPrintersList_CMD;
import de.welreren.spooler.security.TokenService;
import de.welreren.spooler.session.command.LoginOK_CMD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The running server (spoolerstart, see RunningServer) as the printer tests use it: a Java client
 * logged in on port 7033 creates the printers, a job uploaded over HTTP (/oms/upload-job) is
 * printed to them (RepeatJobs_CMD) through a task of the server (a task item that sends each job
 * to its job printer), and the job's history is read back (/oms/job-history).
 */
public final class RunningServerPrinters {

    public static RunningServer server;
    public static JavaClient client;
    public static Long userId;

    private RunningServerPrinters() {
    }

    /** starts the server, logs the client in and creates the task that hands jobs to printers */
    public static void start() throws Exception {
        server = RunningServer.get();
        client = new JavaClient("127.0.0.1", RunningServer.CLIENT_PORT, 30000);
        client.login(RunningServer.USER, RunningServer.PASSWORD);
        userId = client.receive(LoginOK_CMD.class).getUserDescriptor().getLocator().getID();

        // the task that hands each job to its job printer (JOBPRINTER, fixed by RepeatJobs_CMD):
        // the server's only input task, created over the web-socket API
        try (WebSocketTestClient ws = webSocket()) {
            JsonObject task = JsonParser.parseString("{\"name\":\"printers-test-task\",\"isActive\":true,\"filter\":{\"AND\":[]},"
                    + "\"taskItems\":[{\"name\":\"to-printer\",\"accounting\":{\"isActive\":false,\"file\":\"\",\"header\":\"\",\"values\":\"\"},"
                    + "\"sendTo\":\"printer\",\"printer\":{\"dynamicPrinterName\":\"JOBPRINTER\",\"isDynamic\":true},"
                    + "\"importAndUseSAPPrinter\":false}]}").getAsJsonObject();
            JsonObject created = ws.call(message("createTask", "task", task));
            assertEquals(created.toString(), "created", created.get("action").getAsString());
            JsonArray names = new JsonArray();
            names.add("printers-test-task");
            JsonObject inputTasks = message("setInputTasksNames", "tasks", names);
            inputTasks.addProperty("standardTask", "printers-test-task");
            ws.call(inputTasks);
        }
    }

    /** closes the client and stops the server, which frees the client port for the next test */
    public static void stop() throws Exception {
        if (client != null) {
            client.close();
            client = null;
        }
        RunningServer.shutdown();
    }

    /** a web-socket client of the server, logged in */
    public static WebSocketTestClient webSocket() throws Exception {
        WebSocketTestClient ws = new WebSocketTestClient(new URI("ws://127.0.0.1:" + server.getHttpPort() + "/oms/websocket"));
        ws.awaitType("handshake");
        JsonObject login = message("login", "user", new JsonPrimitive(RunningServer.USER));
        login.addProperty("password", RunningServer.PASSWORD);
        assertEquals("login", ws.call(login).get("type").getAsString());
        return ws;
    }

    public static JsonObject message(String aType, String aKey, JsonElement aValue) {
        JsonObject message = new JsonObject();
        message.addProperty("type", aType);
        message.add(aKey, aValue);
        return message;
    }

    public static PrinterDescriptor createPrinter(String aName, AbstractPrinterDriverDescriptor aDriver) throws Exception {
        PrinterDescriptor printer = new PrinterDescriptor();
        printer.setName(aName);
        printer.setDriverDescriptor(aDriver);
        client.send(new CreatePrinter_CMD(printer));
        while (true) {
            PrinterDescriptor created = client.receive(CreatePrinter_CMD.class).getPrinterDescriptor();
            if (aName.equals(created.getName())) {
                return created;
            }
        }
    }

    /** uploads a job and prints it to the printer */
    public static JobLocator print(String aData, PrinterDescriptor aPrinter) throws Exception {
        return print(aData, aPrinter, new HashMap<String, String>());
    }

    /**
     * uploads a job and prints it to the printer with the given job variables; the locator of the
     * info-job, whose history holds that of the printed copy
     */
    public static JobLocator print(String aData, PrinterDescriptor aPrinter, Map<String, String> aVariables) throws Exception {
        JobLocator job = JobLocator.valueOf(server.uploadJob(aPrinter.getName() + ".prn", aData, new HashMap<String, String>()));
        List<JobLocator> jobs = new ArrayList<JobLocator>(Collections.singletonList(job));
        RepeatJobs_CMD repeat = new RepeatJobs_CMD(jobs, aPrinter.getName(), true, -1, -1);
        repeat.setVariables(aVariables);
        client.send(repeat);
        return new JobLocator(job.getInfoJobID(), job.getInfoJobID());
    }

    /**
     * the server's printer of the name (GetPrintersList_CMD), null if it has none; the server sends
     * the list in pieces (start, add ..., stop), all of which are read
     */
    public static PrinterDescriptor findPrinter(String aName) throws Exception {
        client.send(new GetPrintersList_CMD());
        PrinterDescriptor found = null;
        SetPrintersList_CMD piece;
        do {
            piece = client.receive(SetPrintersList_CMD.class);
            for (Object next : piece.getPrinters()) {
                if (aName.equals(((PrinterDescriptor) next).getName())) {
                    found = (PrinterDescriptor) next;
                }
            }
        } while (!SetPrintersList_CMD.STOP.equals(piece.getStatus()));
        return found;
    }

    /** the history of the job as the server shows it (/oms/job-history) */
    public static String history(JobLocator aJob) throws Exception {
        TokenService tokens = new TokenService();
        tokens.setSignatureService(server.getSignatureService());
        Map<String, String> params = new HashMap<String, String>();
        params.put("user-id", String.valueOf(userId));
        Map<String, String> query = new java.util.LinkedHashMap<String, String>();
        query.put("info-job-id", String.valueOf(aJob.getInfoJobID()));
        query.put("job-id", String.valueOf(aJob.getJobID()));
        query.put("token", tokens.paramsToToken(params));
        return RunningServer.read((HttpURLConnection) server.signedURL("/job-history", query).openConnection());
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static byte[] readAll(InputStream aIn) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = aIn.read(buffer)) != -1;) {
            data.write(buffer, 0, n);
        }
        return data.toByteArray();
    }

    /** waits until the condition holds; false after the time is up */
    public static boolean await(long aMillis, Callable<Boolean> aCondition) throws Exception {
        for (long end = System.currentTimeMillis() + aMillis; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (aCondition.call()) {
                return true;
            }
        }
        return aCondition.call();
    }
}
