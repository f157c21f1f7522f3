/*
 * Aggregates transaction records per service hash on a background daemon thread and hands the
 * totals to DataPackSender when send is called. add queues a record only while bizmon_enabled is
 * set. run takes records off the queue, and process folds each one into urlTable, whose PerfVal
 * keeps count, error count and summed elapsed time. send and process share the object lock, so no
 * record can be folded in between copying the table and clearing it.
 */
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.BizMonDropTxRec;
import valvadex.lang.pack.BizMonHelpPack;
import valvadex.lang.service.TxRecord;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.RequestQueue;

public class BizMonHelpThread extends Thread {
    private static Configure conf = Configure.getInstance();
    private static BizMonHelpThread instance = null;

    /**
     * Synchronized lazy creation means only one thread is ever created and started. It runs as a
     * daemon, so it does not keep the JVM alive.
     */
    public final static synchronized BizMonHelpThread getInstance() {
        if (instance == null) {
            instance = new BizMonHelpThread();
            instance.setDaemon(true);
            instance.start();
            ThreadNameUtil.valvadex(instance);
        }
        return instance;
    }

    public static class PerfVal {
        int count;
        int err;
        long time;
    }

    private boolean running = true;

    /**
     * Created with capacity 500; it buffers records between add and run.
     */
    RequestQueue<TxRecord> request = new RequestQueue<TxRecord>(500);

    public void add(TxRecord tx) {
        if (conf.bizmon_enabled) {
            request.put(tx);
        }
    }

    @Override
    public void run() {
        TxRecord r = null;
        while (running) {
            r = request.get();
            if (r != null) {
                process(r);
            }
        }
    }

    public synchronized void send(long now) {
        if (urlTable.size() == 0)
            return;

        List<BizMonDropTxRec> out = new ArrayList<BizMonDropTxRec>(urlTable.size() + 10);
        Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<PerfVal>> en = urlTable.entries();
        while (en.hasMoreElements()) {
            IntKeyLinkedMap.IntKeyLinkedEntry<BizMonHelpThread.PerfVal> ent = en.nextElement();
            BizMonDropTxRec r = new BizMonDropTxRec();
            r.url = ent.getKey();
            PerfVal pv = ent.getValue();
            r.count = pv.count;
            r.error = pv.err;
            r.time = pv.time;
            out.add(r);
        }
        urlTable.clear();

        BizMonHelpPack p = new BizMonHelpPack().setRecords(out);
        p.time = now;
        DataPackSender.send(p, true);
    }

    private IntKeyLinkedMap<PerfVal> urlTable = create();

    private IntKeyLinkedMap<PerfVal> create() {
        return new IntKeyLinkedMap<PerfVal>() {
            protected PerfVal create(int key) {
                return new PerfVal();
            }
        }.setMax(1000);
    }

    private synchronized void process(TxRecord r) {
        PerfVal pv = urlTable.intern(r.service);
        pv.count++;
        // Example: records with elapsed 10, 20 and 30, one of them with a nonzero error, leave
        // count 3, time 60 and err 1.
        pv.time += r.elapsed;
        if (r.error != 0) {
            pv.err++;
        }
    }

}
