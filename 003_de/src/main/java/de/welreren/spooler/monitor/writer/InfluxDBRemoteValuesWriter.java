package de.welreren.spooler.monitor.writer;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.WriteApi;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;

import java.io.Closeable;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class InfluxDBRemoteValuesWriter implements ValuesWriter, Closeable
    {
    private static final Logger log = Logger.getLogger("spooler.monitor-writer.influxdb-remote");

    /**
     * This writer owns the client and closes it in close().
     */
    private final InfluxDBClient dbClient;
    private final WriteApi writeApi;

    /** check when writing data to prevent exceptions after client was closed */
    private boolean isClosed;

    /**
     * create an influx v1 database writer with the given host, database name and optional
     * credentials to write to
     *
     * @param aRemoteHost influx host compatible with their (Java)Client
     * @param aDatabaseName name of the database
     * @param aUsername optional user name
     * @param aPassword optional password
     */
    public static InfluxDBRemoteValuesWriter createV1(@Nonnull String aRemoteHost, @Nonnull String aDatabaseName, @Nullable String aUsername, @Nullable String aPassword)
        {
        // A null password is passed on as null instead of being converted, and the retention
        // policy is left null.
        return new InfluxDBRemoteValuesWriter(
                InfluxDBClientFactory.createV1(aRemoteHost, aUsername, aPassword != null ? aPassword.toCharArray() : null, aDatabaseName, null)
            );
        }

    /**
     * create an influx v2 database writer with the given host, token and optional
     * organisation and bucket
     *
     * @param aRemoteHost influx host compatible with their (Java)Client
     * @param aToken connection token for DB access
     * @param aOrg organisation to connect to
     * @param aBucket bucket to write to
     */
    public static InfluxDBRemoteValuesWriter create(@Nonnull String aRemoteHost, @Nonnull String aToken, @Nullable String aOrg, @Nullable String aBucket)
        {
        // @formatter:off
        return new InfluxDBRemoteValuesWriter(
                InfluxDBClientFactory.create(
                    aRemoteHost,
                    aToken.toCharArray(),
                    aOrg,
                    aBucket
                )
            );
        // @formatter:on
        }

    /**
     * create a new writer with a given influxdb client instance
     */
    private InfluxDBRemoteValuesWriter(@Nonnull InfluxDBClient aDbClient)
        {
        /* do not write any data if client is closed */
        isClosed = false;
        dbClient = aDbClient;
        // The write API buffers points, so data is only guaranteed to be sent when write() flushes
        // it.
        writeApi = dbClient.makeWriteApi();
        }

    @Override
    public ValuesWriter add(String aName, long aValue)
        {
        /* ignore data if db was closed */
        if (isClosed)
            return this;

        // Each point is stamped in milliseconds at the moment it is added, so the points of one
        // round can have slightly different times.
        writeApi.writePoint(
            Point.measurement(aName)
                .addField("value", aValue)
                .time(Instant.now().toEpochMilli(), WritePrecision.MS)
            );

        return this;
        }

    @Override
    public void write()
        {
        /* writer closed? */
        if (isClosed)
            return;

        try
            {
            // Any failure during the flush closes the writer for good. After that, every later add
            // and write is silently ignored, and no reconnect is attempted.
            writeApi.flush();
            }
        catch (Throwable t)
            {
            /* on any exception the writer is closed */
            log.error("can't write data to remote InfluxDB, aborting writer", t);

            /* shutdown the writer */
            close();
            }
        }

    @Override
    public void close()
        {
        /* only close if not already closed */
        if (isClosed)
            return;
        // The flag is set before the client is closed, so an exception from dbClient.close() still
        // leaves the writer marked as closed.
        isClosed = true;

        dbClient.close();
        }
    }

/* vim:set ts=4 sw=4 et: */
