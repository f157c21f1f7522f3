/*
 * Stamps outgoing monitoring packs with this agent's identity and queues them on TcpRequestMgr,
 * with one static entry point per pack type. Most methods copy PCODE and OID from SecurityMaster
 * and OKIND and ONODE from Configure. Some also set time, an id or apType, then pick a mode from
 * conf.encrypt_level and a flush flag that is either fixed per pack type or taken from the caller.
 * Profiles and active stacks go through addProfile, and every other pack goes through add. Java
 * chooses the overload at compile time from the argument's declared type, so a specific pack
 * passed as AbstractPack takes the generic path.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ExtensionPack;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.lang.pack.StatErrorPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatUserAgentPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.bsm.BsmRecordPack;
import valvadex.util.DateUtil;

// The first argument of TcpRequestMgr.add/addProfile selects the transport mode,
// chosen per pack type from conf.encrypt_level.
public class DataPackSender {
	/**
	 * Obtained once when the class loads and read on every send for PCODE and OID.
	 */
	static SecurityMaster secuMaster = SecurityMaster.getInstance();

	/**
	 * encrypt_level, OKIND and ONODE are read from this object at each call rather than being
	 * cached in this class.
	 */
	private static Configure conf = Configure.getInstance();

	/**
	 * Sets only pcode and apType, so oid, okind and onode stay as the caller left them. Level 1
	 * maps to mode 0, level 2 to mode 1, and any other level, including 0 or an out-of-range
	 * value, maps to mode 2. The second argument passed to add is the flush flag, and it is true
	 * here.
	 */
	public static void sendTest(CounterPack1 p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.apType = 1;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	/**
	 * Applies the full identity stamp. apType is 6 when Configure.MODE_BSM is set and 1 otherwise,
	 * and the pack is queued with flush true.
	 */
	public static void send(CounterPack1 p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		p.apType = Configure.MODE_BSM ? (short) 6 : (short) 1;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	/**
	 * Has the same body as sendTest: only pcode and apType are set before the 0/1/2 mode mapping.
	 */
	public static void sendSimula(CounterPack1 p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.apType = 1;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	/**
	 * Null packs are ignored, and the pack is queued with flush true under the 0/1/2 mode mapping.
	 */
	public static void send(StatGeneralPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	/**
	 * Only pcode and oid are stamped, so okind and onode keep whatever the caller placed in the
	 * pack.
	 */
	public static void send(BsmRecordPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	public static void send(ExtensionPack p) {
		// An empty extension pack is dropped before any field is touched, so nothing is queued for
		// it.
		if (p == null || p.isEmpty())
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			// Extension, hit-map, error-snap and most stat packs pass flush false, while counters,
			// general stats and user-agent stats pass true.
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		}
	}

	public static void send(HitMapPack1 p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		}
	}

	/**
	 * There is no null guard, so a null pack throws on the first assignment. The caller's flush
	 * flag goes straight to addProfile.
	 */
	public static void send(ActiveStackPack1 p, boolean flush) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().addProfile(0, flush, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().addProfile(1, flush, p);
			break;
		default:
			TcpRequestMgr.getInstance().addProfile(2, flush, p);
		}
	}

	/**
	 * Stamps time with DateUtil.currentTime(). The mapping is shifted: level 1 gives mode 1 and
	 * every other level gives mode 2, so mode 0 is never chosen here.
	 */
	public static void send(TextPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	/**
	 * Also stamps time, but keeps the 0/1/2 mapping with flush false and has no null guard.
	 */
	public static void send(ErrorSnapPack1 p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		}
	}

	/**
	 * DataProfileAgent calls this after its sampling. The pack goes to addProfile rather than add,
	 * always with flush false.
	 */
	public static void send(ProfilePack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().addProfile(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().addProfile(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().addProfile(2, false, p);
		}
	}

	/**
	 * The transaction, SQL, HTTP-call, error, realtime-user and remote-IP packs share one pattern:
	 * null check, full identity stamp, 0/1/2 mode and flush false.
	 */
	public static void send(StatTransactionPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		}
	}

	public static void send(StatSqlPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		}
	}

	public static void send(StatHttpcPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		}
	}

	public static void send(StatErrorPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		}
	}

	public static void send(RealtimeUserPack1 p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		}
	}

	public static void send(StatRemoteIpPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		}
	}

	/**
	 * Unlike the other stat packs, this one is queued with flush true.
	 */
	public static void send(StatUserAgentPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	/**
	 * Marks the parameter pack with id 2 and the current time, then uses the 1/2/2 mapping with
	 * flush. sendCompVer uses id 5 instead.
	 */
	public static void sendBoot(ParamPack p) {
		if (p == null)
			return;

		p.id = 2;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		p.time = DateUtil.currentTime();

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	/**
	 * Has no null guard. Levels 1 and 2 both map to mode 1, and the pack is not flushed.
	 */
	public static void sendCompVer(ParamPack p) {
		p.id = 5;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		p.time = DateUtil.currentTime();

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		}
	}

	/**
	 * Levels 1 and 2 both map to mode 1, the same mapping as the generic AbstractPack path, with
	 * flush true.
	 */
	public static void send(TagCountPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	/**
	 * Non-flushing shortcut for the generic overload below.
	 */
	public static void send(AbstractPack p) {
		send(p, false);
	}

	/**
	 * Fallback for any pack whose declared type has no dedicated overload. Pack-specific fields
	 * such as time or id are not set here.
	 */
	public static void send(AbstractPack p, boolean flush) {

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, flush, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, flush, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, flush, p);
		}

	}

	/**
	 * Sets identity only, with no id or time. sendResponseHide has exactly the same body, so the
	 * two differ only in name.
	 */
	public static void sendResponse(ParamPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	public static void sendResponseHide(ParamPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	/**
	 * After the identity and time, setUuid runs before the optional debug log, so the logged text
	 * reflects the pack as it will be queued.
	 */
	public static void send(EventPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		p.setUuid();

		// Logs the event under the EVENT tag only when ConfDebug.debug_event_enabled is true.
		if (ConfDebug.debug_event_enabled) {
			Logger.info("EVENT", p.toString());
		}
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		}
	}

	/**
	 * Ignores encrypt_level and always uses mode 4. Identity fields are filled only while pcode is
	 * still 0, so a pack already stamped (say with pcode 42) keeps its own oid, okind and onode.
	 * Time is refreshed on every call.
	 */
	public static void sendOneWay(AbstractPack p, boolean flush) {
		if (p.pcode == 0) {
			p.pcode = secuMaster.PCODE;
			p.oid = secuMaster.OID;
			p.okind = conf.OKIND;
			p.onode = conf.ONODE;
		}
		p.time = DateUtil.currentTime();
		TcpRequestMgr.getInstance().add(4, flush, p);
	}
}
