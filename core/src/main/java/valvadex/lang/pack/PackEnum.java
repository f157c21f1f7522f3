/*
 * Maps a pack type code to a new, empty instance of its class so the body can then be filled by
 * read. Each code here must equal what that class returns from getPackType, or a pack written
 * under one code would be decoded as another.
 */
package valvadex.lang.pack;

import valvadex.lang.pack.bsm.BsmRecordPack;
import valvadex.lang.pack.cloudwatch.CwAgentInfoPack;
import valvadex.lang.pack.cloudwatch.CwEventPack;
import valvadex.lang.pack.cloudwatch.CwMetricCounterPack;
import valvadex.lang.pack.cloudwatch.CwMetricInfoPack;
import valvadex.lang.pack.db.DbCounterMinPack;
import valvadex.lang.pack.db.DbDbSizePack;

/**
 * Makes an empty pack from its type code, so a reader can decode the body that follows.
 */
public class PackEnum {
	/**
	 * Returns null for a code that no pack has.
	 */
	public static Pack create(short type) {
		// Codes 1 to 21 build packs of this package and of bsm; 16391 and 16395 build db packs,
		// and 20481 to 20484 build cloudwatch packs. Callers must handle the null from default
		// before calling read.
		switch (type) {
		case 1:
			return new TextPack();
		case 2:
			return new ParamPack();
		case 3:
			return new CounterPack1();
		case 4:
			return new EventPack();
		case 5:
			return new ProfilePack();
		case 6:
			return new ActiveStackPack1();
		case 7:
			return new HitMapPack1();
		case 8:
			return new RealtimeUserPack1();
		case 9:
			return new ErrorSnapPack1();
		case 10:
			return new StatTransactionPack();
		case 11:
			return new StatSqlPack();
		case 12:
			return new StatHttpcPack();
		case 13:
			return new StatErrorPack();
		case 14:
			return new StatGeneralPack();
		case 15:
			return new StatRemoteIpPack();
		case 16:
			return new StatUserAgentPack();
		case 17:
			return new TagCountPack();
		case 18:
			return new TagLogPack();
		case 19:
			return new ExtensionPack();
		case 20:
			return new BizMonHelpPack();
		case 21:
			return new BsmRecordPack();
		case 16391:
			return new DbCounterMinPack();
		case 16395:
			return new DbDbSizePack();
		case 20481:
			return new CwAgentInfoPack();
		case 20482:
			return new CwMetricInfoPack();
		case 20483:
			return new CwMetricCounterPack();
		case 20484:
			return new CwEventPack();
		default:
			return null;
		}
	}
}
