package community;

import java.util.Date;

/**
 * A row of community.db's blocked_packs: a shared link the user blocked, and when.
 */
public class BlockedLink {
    public long id;
    public String sharedLinkId;
    public Date blockedDate;
}
