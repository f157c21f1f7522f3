/*
 * Counts active transactions per service hash, time bucket and status bucket, then ships the
 * counts in one BizMonHelpPack. sendActive clears the map after building the records, so each send
 * covers only what was added since the previous send.
 */
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.BizMonActiveTxRec;
import valvadex.lang.pack.BizMonHelpPack;
import valvadex.lang.ref.INT;
import valvadex.lang.var.I3;
import valvadex.util.LinkedMap;

public class BizMonActiveTx {
    /**
     * intern calls create to supply a zero INT the first time a key appears. The map is limited
     * with setMax(500).
     */
    LinkedMap<I3, INT> active = new LinkedMap<I3, INT>() {
        protected INT create(I3 key) {
            return new INT();
        }
    }.setMax(500);

    public void addActiveTx(int service_hash, int timeDiv, int statDiv) {
        this.active.intern(new I3(service_hash, timeDiv, statDiv)).value++;
    }

    public void sendActive(long time) {
        if (active.size() == 0)
            return;

        List<BizMonActiveTxRec> out = new ArrayList<BizMonActiveTxRec>(active.size() + 1);
        Enumeration<LinkedMap.LinkedEntry<I3, INT>> en = active.entries();
        while (en.hasMoreElements()) {
            LinkedMap.LinkedEntry<I3, INT> ent = en.nextElement();
            BizMonActiveTxRec r = new BizMonActiveTxRec();
            r.url = ent.getKey().v1;
            r.timeDiv = (byte) ent.getKey().v2;
            r.statDiv = (byte) ent.getKey().v3;
            // The casts keep only the low bits, so a count of 40000 becomes -25536 as a short.
            r.count = (short) ent.getValue().value;
            out.add(r);
        }
        active.clear();

        BizMonHelpPack p = new BizMonHelpPack().setRecActTx(out);
        p.time = time;
        DataPackSender.send(p, true);
    }
}
