/*
 * Writes metric samples into per-metric RRD files and reads them back, sharing one rrd4j pool of
 * open files. A caller sets the current metric with setInfos, then calls create when the file may
 * be missing and update for each sample; display later fetches a time range for a metric and
 * returns scaled copies. The root folder and the step interval are static, so setting them on any
 * instance changes them for all. Before each pool request, the pool is trimmed if it is close to
 * capacity.
 */
package org.ow2.sirocco.vmm.agent.monitoring.driver.collectd.main;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdBackendFactory;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDbPool;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;

public class CollectdMetricRRD {

    private CollectdMetric infos;
    /**
     * Up to 1000 files may be open in the pool at once; at 990, ten are released before the next
     * request. Each request is released once its file has been used.
     */
    private int cache_size = 1000;
    private int release_cache_size = 10;
    /**
     * Step in seconds for new files and for aligning sample times; it is static and shared by
     * every instance.
     */
    private static long interval = 10;
    private static String pathRRD = "collectd/rrd/";
    private String configCreation;
    private RrdDbPool pool;
    /**
     * Set to false while a release pass holds it, so a concurrent caller skips that pass instead
     * of releasing the same file.
     */
    private AtomicBoolean canRelease;

    public CollectdMetricRRD() {
        this.infos = null;
        canRelease = new AtomicBoolean();
        canRelease.set(true);
        RrdBackendFactory.setDefaultFactory("FILE");
        pool = RrdDbPool.getInstance();
        pool.setCapacity(cache_size);
    }

    public void create() throws IOException {

        if (infos != null) {

            // The registry sets rrdPath with a trailing slash, so the file name is simply
            // appended.
            String rrdFolderPath = pathRRD + infos.getRrdPath();
            String rrdPath = rrdFolderPath + infos.getName() + ".rrd";

            // A path that resolves outside the root, such as a name containing "..", makes create
            // return without writing anything.
            if (!isInsideRRDFolder(rrdFolderPath) || !isInsideRRDFolder(rrdPath)) {
                return;
            }

            File rrdFolder = new File(rrdFolderPath);
            rrdFolder.mkdirs();
            File rrdFile = new File(rrdPath);

            if (!rrdFile.exists()) {

                // Converts milliseconds to seconds and rounds down to a multiple of the step:
                // 123456 ms with a step of 10 gives 120. The start is moved back an hour so the
                // first update, at the aligned time, comes after the file's start.
                long start = infos.getTime() / 1000 / interval * interval;
                start = start - 3600;

                RrdDef rrdDef = new RrdDef(rrdPath, start, interval);
                // One data source named "v", with no lower or upper bound; if no sample arrives
                // for two steps, that slot is unknown.
                rrdDef.addDatasource("v", infos.getType(), interval * 2, Double.NaN, Double.NaN);

                // Entries are separated by "/" and fields by ":"; fields 1 to 4 give the
                // consolidation function, xff, steps per row and row count, and field 0 is not
                // read.
                String[] rras = configCreation.split("/");

                for (String rra : rras) {
                    String[] infosconf = rra.split(":");
                    rrdDef.addArchive(ConsolFun.valueOf(infosconf[1]), Double.valueOf(infosconf[2]),
                            Integer.valueOf(infosconf[3]), Integer.valueOf(infosconf[4].trim()));
                }
                if (pool.getOpenFileCount() >= (cache_size - release_cache_size)) {
                    releaseOpenFile();
                }
                // Requesting with the definition creates the file; it is released at once, because
                // only later calls write to it.
                pool.release(pool.requestRrdDb(rrdDef));
            }
        }
    }

    public void update() throws IOException {

        if (infos != null) {

            String rrdFolderPath = pathRRD + infos.getRrdPath();
            String rrdPath = rrdFolderPath + infos.getName() + ".rrd";

            if (!isInsideRRDFolder(rrdPath)) {
                throw new IOException("RRD file outside of the RRD folder: " + rrdPath);
            }

            if (pool.getOpenFileCount() >= (cache_size - release_cache_size)) {
                releaseOpenFile();

            }
            RrdDb rrdDb = pool.requestRrdDb(rrdPath);

            Sample sample = rrdDb.createSample();

            long start = infos.getTime() / 1000 / interval * interval;

            // RRD rejects timestamps that are not after the last update, so a second sample in the
            // same aligned step is dropped instead of failing.
            if (start > rrdDb.getLastUpdateTime()) {

                sample.setTime(start);
                sample.setValue("v", infos.getValue().doubleValue());
                sample.update();
            }
            // Releasing after each use keeps the pool's reference count for the file balanced.
            pool.release(rrdDb);
        }
    }

    public CollectdMetric[] display(CollectdMetric metric, Date start, Date end, long resolution, String type)
            throws IOException {

        long startl = start.getTime() / 1000;
        long endl = end.getTime() / 1000;
        if (metric == null) {
            return null;
        }

        // Host h and metric "a.b.c" give pathRRD + "h/a/b/a.b.c.rrd", and "uptime" gives "h/uptime.rrd".
        String rrdFolderPath = pathRRD + metric.getHostname() + '/' + metric.getName().substring(0, metric.getName()
                .lastIndexOf('.') + 1).replace('.', '/');
        String rrdPath = rrdFolderPath + metric.getName() + ".rrd";

        if (!isInsideRRDFolder(rrdPath)) {
            throw new IOException("RRD file outside of the RRD folder: " + rrdPath);
        }

        if (pool.getOpenFileCount() >= (cache_size - release_cache_size)) {
            releaseOpenFile();

        }
        RrdDb rrdDb = pool.requestRrdDb(rrdPath);

        // type must be a ConsolFun name such as AVERAGE or MAX; resolution is in seconds.
        FetchRequest request = rrdDb.createFetchRequest(ConsolFun.valueOf(type), startl, endl, resolution);

        FetchData fetchData = request.fetchData();
        pool.release(rrdDb);

        int row = fetchData.getRowCount();

        CollectdMetric[] metrics = new CollectdMetric[row];
        long[] t = fetchData.getTimestamps();
        double[] v = fetchData.getValues("v");

        // Each row becomes a copy of the metric, with the value multiplied by coef and the
        // timestamp turned back into milliseconds.
        for (int cpt = 0; cpt < row; cpt++) {
            CollectdMetric cm = metric.clone();
            cm.setValue(CollectdReceiver.appliFormule((float) v[cpt], metric.getCoef()));
            cm.setTime(t[cpt] * 1000);
            metrics[cpt] = cm;
        }

        return metrics;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * check.
     */
    private static boolean isInsideRRDFolder(String path) throws IOException {
        File base = new File(pathRRD).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }

    /**
     * Deletes the host's folder and everything in it, depth first, because a folder can only be
     * removed once it is empty. The result is true only if every delete succeeded; a missing
     * folder gives false because the final delete fails.
     */
    public static boolean removeHostRRDFiles(String host) {
        boolean resultat = true;

        String rrdPath = pathRRD + host;

        File f = new File(rrdPath);
        if (f.exists()) {
            File[] files = f.listFiles();
            for (File file : files) {
                // Delete files and sub-directories
                if (file.isDirectory()) {
                    resultat &= removeHostRRDFiles(host + "/" + file.getName());
                } else {
                    resultat &= file.delete();
                }
            }

        }

        resultat &= f.delete();

        return resultat;
    }

    public CollectdMetric getInfos() {
        return infos;
    }

    public void setInfos(CollectdMetric infos) {
        this.infos = infos;
    }

    public void setInterval(int interval) {
        CollectdMetricRRD.interval = interval;
    }

    public long getInterval() {
        return interval;
    }

    public void setPathRRD(String pathRRD) {
        CollectdMetricRRD.pathRRD = pathRRD;
    }

    public String getPathRRD() {
        return pathRRD;
    }

    public void setConfigCreation(String configCreation) {
        this.configCreation = configCreation;
    }

    public String getConfigCreation() {
        return configCreation;
    }

    /**
     * Each pass asks the pool for its first open file and releases it twice, so beyond undoing its
     * own request it drops that file's reference count by one. A pass is skipped while another
     * thread is in one.
     */
    public void releaseOpenFile() throws IOException {
        RrdDb rrdDb = null;
        for (int i = 0; i < release_cache_size; i++) {
            if (canRelease.compareAndSet(true, false)) {
                rrdDb = pool.requestRrdDb(pool.getOpenFiles()[0]);
                pool.release(rrdDb);
                pool.release(rrdDb);
                canRelease.set(true);
            }
        }
    }

}
