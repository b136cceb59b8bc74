/*
 * Turns a GPS worker configuration into a running worker by picking a transport from the
 * configured type and building the matching TCP, UDP or subclass-supplied serial worker.
 * createWorker is the single entry point: it switches on getType, which falls back to SERIAL when
 * the configuration leaves the type null, and calls one of the three create methods. The TCP and
 * UDP paths reuse the held configuration when it already has the specialised class. Otherwise they
 * re-read the file it was loaded from as that class, which is why the constructor warns about
 * configurations not loaded from disk.
 */
package nl.zendefen.mms.gpsworker.worker.base;

import java.io.IOException;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.Text;
import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.configuration.MMSConfiguration;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerFactory;
import nl.zendefen.mms.gpsworker.worker.implementations.TcpGPSWorker;
import nl.zendefen.mms.gpsworker.worker.implementations.TcpGPSWorkerConfiguration;
import nl.zendefen.mms.gpsworker.worker.implementations.UdpGPSWorker;
import nl.zendefen.mms.gpsworker.worker.implementations.UdpGpsWorkerConfiguration;

public abstract class GPSWorkerFactoryBase implements IWorkerFactory
{
    private static final String logtag = "GPSWorkerFactoryBase";

    protected final GPSWorkerConfiguration config_base;

    public GPSWorkerFactoryBase(GPSWorkerConfiguration config) {
        // A null configuration fails here with NullPointerException rather than later in getType
        // or one of the create methods.
        this.config_base = Objects.requireNonNull(config);
        if (!config.isLoadedFromFile()) {
            Logger.warning(logtag, "GPSWorkerFactoryBase being created from a configuration that was not loaded from disk is unsupported!");
        }
    }

    public GPSWorkerType getType() {
        GPSWorkerType type = config_base.getType();
        // Note that the default recording is that of a serial link. All others should explicitly override it
        return type != null ? type : GPSWorkerType.SERIAL;
    }

    @Override
    public String getWorkerTypeName() {
        return Text.capitalizeWord(getType().toString()) + "GpsWorker";
    }

    protected GPSWorkerBase createTcpWorker() throws IOException
    {
        // If we already have a TCP config, nothing else matters.
        // If not, we must load it separately
        String path = this.config_base.getLoadedFilePath();
        Logger.debug(logtag, "Converting abstract GPS worker configuration from " + path + " to TCP GPS worker config");
        GPSWorkerConfiguration baseconfig = this.config_base;
        // When the held configuration is already the TCP subtype it is used directly and no file
        // is read.
        TcpGPSWorkerConfiguration config_tcp = (baseconfig instanceof TcpGPSWorkerConfiguration) ? (TcpGPSWorkerConfiguration) baseconfig : null;

        // If the abstract configuration was not a TcpGPSWorkerConfiguration instance, we must explicitly load it from disk.
        // It must have been loaded from disk!
        if (config_tcp == null) {
            // Re-reads the file the base configuration came from, this time as the TCP class, so
            // TCP-specific fields are filled in; an IOException from the load propagates out of
            // createWorker.
            config_tcp = SerializableBase.load(path, TcpGPSWorkerConfiguration.class);
        }

        Logger.debug(logtag, "Now creating Tcp GPS worker");
        return new TcpGPSWorker(config_tcp);
    }

    protected GPSWorkerBase createUdpWorker() throws IOException
    {
        // If we already have a UDP config, nothing else matters.
        // If not, we must load it separately
        String path = this.config_base.getLoadedFilePath();
        Logger.debug(logtag, "Converting abstract GPS worker configuration from " + path + " to UDP GPS worker config");
        GPSWorkerConfiguration baseconfig = this.config_base;
        // Same choice as the TCP path: reuse when already the UDP subtype, otherwise load from the
        // recorded path.
        UdpGpsWorkerConfiguration config_udp = (baseconfig instanceof UdpGpsWorkerConfiguration) ? (UdpGpsWorkerConfiguration) baseconfig : null;

        // If the abstract configuration was not a UdpGpsWorkerConfiguration instance, we must explicitly load it from disk.
        // It must have been loaded from disk!
        if (config_udp == null) {
            config_udp = SerializableBase.load(path, UdpGpsWorkerConfiguration.class);
        }

        Logger.debug(logtag, "Now creating Udp GPS worker");
        return new UdpGPSWorker(config_udp);
    }

    @Override
    public IWorker createWorker() throws IOException
    {
        // getType never returns null, so the switch always gets a constant; the throw below is
        // reached only for a GPSWorkerType constant without a case here.
        switch (getType()) {
            case SERIAL:
                return createSerialWorker();
            case TCP:
                return createTcpWorker();
            case UDP:
                return createUdpWorker();
        }
        // Required so the compiler sees every path returning or throwing
        throw new IllegalArgumentException("Cannot create GPS worker for unknown transport layer!");
    }

    protected abstract GPSWorkerBase createSerialWorker() throws IOException;
    
    @Override
    public MMSConfiguration getMMSConfiguration() {
        return config_base;
    }
}
