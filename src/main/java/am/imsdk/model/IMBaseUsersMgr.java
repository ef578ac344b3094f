/*
 * Keeps two parallel lists for one owner uid, uids and their matching custom user IDs, where index
 * i in one list names the same user as index i in the other. Each add, insert and remove resolves
 * the other identifier, through IMUsersMgr or, for insert, through IMCustomerServiceMgr first. It
 * then changes both lists together. Most mutators first compare the list sizes and, on a mismatch,
 * clear both lists and return false. setUID selects the owner and empties the lists, and
 * generateLocalFullPath returns false until setUID has set a non-zero owner, whose uid then gives
 * the local file names.
 */
package am.imsdk.model;

import am.store.json.JsonFileModel;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import java.util.ArrayList;

/**
 * 用户列表管理类的基类，同时维护uid列表与customUserID列表
 */
public class IMBaseUsersMgr extends JsonFileModel {

    /**
     * Owner uid; zero means unset, and generateLocalFullPath derives the local file names from it.
     */
    protected long mUID;
    /**
     * Paired with mCustomUserIDsList by index: mUIDsList.get(i) and mCustomUserIDsList.get(i)
     * describe the same user, so each mutator must change both lists in step.
     */
    protected ArrayList<Long> mUIDsList = new ArrayList<Long>();
    protected ArrayList<String> mCustomUserIDsList = new ArrayList<String>();


    /**
     * Sets mLevel to 2 and registers the names mAryUIDs and mAryCustomUserIDs against the two list
     * fields with the JsonFileModel base.
     */
    public IMBaseUsersMgr() {
        mLevel = 2;
        addRenameField("mAryUIDs", "mUIDsList");
        addRenameField("mAryCustomUserIDs", "mCustomUserIDsList");
    }



    /**
     * Appends one user by uid after resolving its custom user ID, and returns true only when both
     * lists gained the pair. It fails on uid 0, an unknown or empty custom ID, a size mismatch
     * (which also clears both lists), or a custom ID already held under another uid. A uid already
     * present returns false without change, and logs only when its custom ID is missing from the
     * other list.
     */
    public boolean add(long uid) {
        if (uid == 0) {
            DTLog.e("uid == 0");
            return false;
        }

        String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
        if (customUserID == null || customUserID.length() == 0) {
            DTLog.e("customUserID.length() == 0");
            return false;
        }

        // A size mismatch means the pairing by index is lost, so both lists are reset rather than
        // patched.
        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.e("add(long uid) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        if (mUIDsList.contains(uid)) {
            if (!mCustomUserIDsList.contains(customUserID)) {
                DTLog.e("!mCustomUserIDsList.contains(customUserID)");
                return false;
            } else {
                return false;
            }
        }

        // Refuses a second uid that maps to an already listed custom ID, which keeps the custom ID
        // list free of duplicates.
        if (mCustomUserIDsList.contains(customUserID)) {
            DTLog.e("mCustomUserIDsList.contains(customUserID)");
            return false;
        }

        DTLog.d("IMBaseUsersMgr add(long uid) uid=" + uid + " customUserID=" + customUserID);
        mUIDsList.add(uid);
        mCustomUserIDsList.add(String.valueOf(customUserID));
        return true;
    }

    /**
     * Mirror of add(long): validates the custom ID with IMParamJudge, resolves its uid through
     * IMUsersMgr, and applies the same size and duplicate checks.
     */
    public boolean add(String customUserID) {
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
            return false;
        }

        long uid = IMUsersMgr.getInstance().getUID(customUserID);
        if (uid == 0) {
            DTLog.e("uid == 0");
            return false;
        }

        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.e("add(String customUserID) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        if (mUIDsList.contains(uid)) {
            if (!mCustomUserIDsList.contains(customUserID)) {
                DTLog.e("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            } else {
                return false;
            }
        }

        if (mCustomUserIDsList.contains(customUserID)) {
            DTLog.e("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
            return false;
        }

        DTLog.d("IMBaseUsersMgr add(String customUserID) uid=" + uid + " customUserID=" + customUserID);
        mUIDsList.add(uid);
        mCustomUserIDsList.add(String.valueOf(customUserID));
        return true;
    }

    /**
     * @return 是否确实改变过队列
     */
    public boolean add(ArrayList aryUIDs) {
        // Uids are added in input order, and uids already paired are skipped, so bResult is true
        // once at least one new pair goes in. Any failure returns false at once, but pairs
        // appended before it stay. Example: with current uids [3], input [3, 8] skips 3, appends 8
        // with its custom ID and returns true, while input [3] alone returns false.
        if (aryUIDs.size() == 0) {
            return false;
        }

        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.e("add(ArrayList<Long> aryUIDs) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        boolean bResult = false;
        // The raw list is cast to ArrayList<Long> and each element is unboxed to long, so a
        // non-Long element throws ClassCastException and a null element throws
        // NullPointerException.
        for (long uid : (ArrayList<Long>) aryUIDs) {
            String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
            if (customUserID.length() == 0) {
                DTLog.e("customUserID.length() == 0");
                return false;
            }

            // For an already listed uid, the loop moves on when its custom ID is also listed and
            // fails when the pairing looks broken.
            if (mUIDsList.contains(uid)) {
                if (!mCustomUserIDsList.contains(customUserID)) {
                    DTLog.e("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                    return false;
                } else {
                    continue;
                }
            }

            if (mCustomUserIDsList.contains(customUserID)) {
                DTLog.e("mCustomUserIDsList.contains(customUserID), customUserID=" + customUserID);
                return false;
            }


            DTLog.d("IMBaseUsersMgr add(ArrayList<Long> aryUIDs) uid=" + uid + " customUserID=" + customUserID);
            mUIDsList.add(uid);
            mCustomUserIDsList.add(String.valueOf(customUserID));

            bResult = true;
        }


        return bResult;
    }


    /**
     * 插入到队列首位, 之前相应的位置存的等同的uid会被移除
     */
    public boolean insert(String customUserID) {
        // Either moves an existing pair to index 0 or puts a new pair there, and returns true when
        // the front now holds this user. Example: custom IDs [A, B, C] with insert(C) become [C,
        // A, B].
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID),customUserID=" + customUserID);
            return false;
        }

        //先在之前的队列里寻找这个uid，如果存在则移动到队首
        if (mCustomUserIDsList.contains(customUserID)) {
            // The uid is looked up in IMCustomerServiceMgr first, and in IMUsersMgr only when that
            // lookup gives 0.
            long uid = IMCustomerServiceMgr.getInstance().getUID(customUserID);
            if (uid == 0) uid = IMUsersMgr.getInstance().getUID(customUserID);

            if (!mUIDsList.contains(uid)) {
                DTLog.e("!mUIDsList.contains(uid), uid=" + uid);
                return false;
            }

            DTLog.d("IMBaseUsersMgr insert(String customUserID) uid=" + uid + " customUserID=" + customUserID);
            // Removal by value drops the pair from its old index before it is re-added at 0, so
            // the user appears once and in front.
            mCustomUserIDsList.remove(String.valueOf(customUserID));
            mCustomUserIDsList.add(0, String.valueOf(customUserID));
            mUIDsList.remove((Long)uid);
            mUIDsList.add(0, uid);
            return true;
        }
        else {
            long uid = IMCustomerServiceMgr.getInstance().getUID(customUserID);
            if (uid == 0) uid = IMUsersMgr.getInstance().getUID(customUserID);

            // A uid already listed under a different custom ID is refused, so each uid stays
            // unique.
            if (mUIDsList.contains(uid)) {
                DTLog.e("mUIDsList.contains(uid), uid=" + uid);
                return false;
            }

            // Zero here means neither manager returned a uid for this custom ID.
            if (uid == 0) {
                DTLog.e("uid == 0");
                return false;
            }

            DTLog.d("IMBaseUsersMgr insert(String customUserID) uid=" + uid + " customUserID=" + customUserID);
            mCustomUserIDsList.add(0, String.valueOf(customUserID));
            mUIDsList.add(0, uid);
            return true;
        }
    }



    /**
     * Returns "" instead of an element when the lists are out of step or the index is at or past
     * the size.
     */
    public String getCustomUserID(int index) {
        if (mCustomUserIDsList.size() != mUIDsList.size()) {
            DTLog.e("mCustomUserIDsList.size() != mUIDsList.size()");
            return "";
        }

        if (index >= mCustomUserIDsList.size()) {
            DTLog.e("index >= mCustomUserIDsList.size()");
            return "";
        }

        return mCustomUserIDsList.get(index);
    }

    /**
     * Same guards as getCustomUserID(int), with 0 as the failure value.
     */
    public long getUID(int index) {
        if (mCustomUserIDsList.size() != mUIDsList.size()) {
            DTLog.e("mCustomUserIDsList.size() != mUIDsList.size()");
            return 0;
        }

        if (index >= mCustomUserIDsList.size()) {
            DTLog.e("index >= mCustomUserIDsList.size()");
            return 0;
        }

        return mUIDsList.get(index);
    }





    /**
     * Removes a user by uid and also drops its custom ID, which it resolves through IMUsersMgr. It
     * returns false without change when the uid is 0, has no custom ID, or is not listed, or when
     * only one half of the pair is listed.
     */
    public boolean remove(long uid) {
        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.e("remove(long uid) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        if (uid == 0) {
            DTLog.e("uid == 0");
            return false;
        }

        String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
        if (customUserID.length() == 0) {
            DTLog.e("customUserID.length() == 0");
            return false;
        }

        if (!mUIDsList.contains(uid)) {
            if (mCustomUserIDsList.contains(customUserID)) {
                DTLog.e("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            } else {
                return false;
            }
        }

        if (!mCustomUserIDsList.contains(customUserID)) {
            DTLog.e("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
            return false;
        }

        // Each list drops the first element equal to the value. The sizes are compared again
        // afterwards, and both lists are cleared if they no longer match.
        mUIDsList.remove((Long) uid);
        mCustomUserIDsList.remove(String.valueOf(customUserID));

        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.e("remove(long uid)2 mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        return true;
    }

    /**
     * Mirror of remove(long) keyed by custom ID: it checks sizes first, then validates the ID,
     * looks up the uid through IMUsersMgr, and removes the entry from both lists.
     */
    public boolean remove(String customUserID) {
        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.e("remove(String customUserID) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
            return false;
        }

        long uid = IMUsersMgr.getInstance().getUID(customUserID);
        if (uid == 0) {
            DTLog.e("uid == 0");
            return false;
        }

        if (!mUIDsList.contains(uid)) {
            if (mCustomUserIDsList.contains(customUserID)) {
                DTLog.e("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            } else {
                return false;
            }
        }

        if (!mCustomUserIDsList.contains(customUserID)) {
            DTLog.e("!mCustomUserIDsList.contains(customUserID), customUserID=" + customUserID);
            return false;
        }

        mUIDsList.remove((Long)uid);
        mCustomUserIDsList.remove(String.valueOf(customUserID));


        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.e("remove(String customUserID)2 mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        return true;
    }



    /**
     * Searches only the uid list; 0 is logged and rejected rather than searched for.
     */
    public boolean contains(long uid) {
        if (uid == 0) {
            DTLog.e("uid == 0");
            return false;
        }

        return mUIDsList.contains(uid);
    }

    /**
     * Searches only the custom ID list, after IMParamJudge validation.
     */
    public boolean contains(String customUserID) {
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
            return false;
        }

        return mCustomUserIDsList.contains(customUserID);
    }




    /**
     * Returns true only when there was something to clear. An empty manager logs and returns
     * false, and a size mismatch still empties both lists but reports false.
     */
    public boolean clear() {
        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.e("clear()2 mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        if (mUIDsList.size() == 0) {
            DTLog.e("mUIDsList.size() == 0");
            return false;
        }

        DTLog.d("IMBaseUsersMgr clear()");
        mUIDsList.clear();
        mCustomUserIDsList.clear();
        return true;
    }


    /**
     * Returns the live lists, not copies, so a caller's edits change this manager directly and
     * must keep both lists in step.
     */
    public ArrayList getUIDList() {
        return mUIDsList;
    }

    public ArrayList getCustomUserIDsList() {
        return mCustomUserIDsList;
    }


    /**
     * Switching to a different owner empties both lists; setting the same uid again keeps them.
     */
    public void setUID(long uid) {
        if (mUID == uid) {
            return;
        }

        mUID = uid;
        mUIDsList.clear();
        mCustomUserIDsList.clear();
    }

    /**
     * Replaces both lists with aryUIDs in the given order. It returns false with no change when
     * both lists are empty or when aryUIDs equals the current uids element by element. Example:
     * current [5, 7] with new [5, 7] gives false, new [7, 5] rebuilds and returns true, and an
     * empty new list against a non-empty one empties both and returns true.
     */
    public boolean setUIDList(ArrayList aryUIDs) {
        if (aryUIDs.size() == 0  &&  mUIDsList.size() == 0) {
            return false;
        }

        if (mUIDsList.size() == aryUIDs.size()) {
            boolean changed = false;
            for (int i = 0; i < aryUIDs.size(); i++) {
                if (!((Long)aryUIDs.get(i)).equals(mUIDsList.get(i))) {
                    changed = true;
                    break;
                }
            }

            if (!changed) {
                return false;
            }
        }

        // Both lists are cleared before validation, so any failure below leaves the manager empty
        // rather than restored.
        mUIDsList.clear();
        mCustomUserIDsList.clear();
        for (long uid : (ArrayList<Long>) aryUIDs) {
            if (uid == 0) {
                mUIDsList.clear();
                mCustomUserIDsList.clear();
                DTLog.e("uid == 0");
                return false;
            }

            // Custom IDs are resolved first and go into mCustomUserIDsList only; the uids are
            // copied in one step after every lookup has succeeded.
            String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
            if (customUserID.length() == 0) {
                mUIDsList.clear();
                mCustomUserIDsList.clear();
                DTLog.e("customUserID.length() == 0");
                return false;
            }

            // A custom ID seen twice aborts the whole replacement.
            if (mCustomUserIDsList.contains(customUserID)) {
                mUIDsList.clear();
                mCustomUserIDsList.clear();
                DTLog.e("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            }

            mCustomUserIDsList.add(String.valueOf(customUserID));
        }

        mUIDsList.clear();
        mUIDsList.addAll(aryUIDs);

        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.e("setUIDList(ArrayList<Long> aryUIDs) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        return true;
    }

    public long getUID() {
        return mUID;
    }



    @Override
    public boolean generateLocalFullPath() {
        // With no owner there is no file name, so nothing is generated.
        if (mUID == 0) return false;

        // The plain file name is the uid in decimal, so uid 1024 gives "1024"; the other name
        // comes from DTTool.getSecretString(mUID).
        mLocalFileName = mUID + "";
        mDecryptedLocalFileName = DTTool.getSecretString(mUID);
        return true;
    }
}
