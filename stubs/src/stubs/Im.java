// Part of the server stand-in (stubs/): the IM server's commands, not the real server.
package stubs;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The IM server's state and commands (shared/protocol.md, "What the stand-in does with each
 * command"). Accounts live per app key; a request names its user by the uid and sid in its header,
 * so a session outlives its TCP connection. Every message stays stored for its receiver until the
 * receiver acks it, and is pushed again at the receiver's next login.
 */
final class Im {
	// command numbers, as in the SDK's CmdType
	static final int REGISTER = 10001, LOGIN = 10002, PURE = 10003, HELLO = 10004,
			GET_SETUP_ID = 10005, SET_SETUP_ID = 10006, GET_INFO = 10007, SET_INFO = 10008,
			GET_UID = 10009, MODIFY_PASSWORD = 10010, GET_APP_INFO = 10011, GET_CS_LIST = 10012,
			GET_CS_INFO = 10013;
	static final int SEND_USER_MSG = 10101, SEND_TEAM_MSG = 10102, USER_MSG_RECEIVED = 10103,
			TEAM_MSG_RECEIVED = 10104, SYSTEM_MSG_RECEIVED = 10105;
	static final int TEAM_CREATE = 10201, TEAM_DELETE = 10202, TEAM_GET_ALL = 10203,
			TEAM_GET_INFO = 10204, TEAM_SET_INFO = 10205, TEAM_GET_MEMBERS = 10206,
			TEAM_ADD_MEMBER = 10207, TEAM_REMOVE_MEMBER = 10208, TEAM_ADD_MEMBER_2_WB = 10209,
			TEAM_DEL_MEMBER_FROM_WB = 10210, TEAM_GET_MEMBER_FROM_WB = 10211;
	static final int AROUND_GET_LOCATION = 10301;
	static final int PUSH_LOGIN_CONFLICT = 20001, PUSH_USER_MSG = 20101, PUSH_TEAM_MSG = 20102,
			PUSH_SYSTEM_MSG = 20103;

	static final long WRONG_PASSWORD = 100, LOGIN_CONFLICT = 14, FAILED = 1;
	static final int TEAM_MAX_COUNT = 100, AROUND_PAGE = 28;
	private static final int FRIENDS = 1, BLACKLIST = 2;

	static final class Account {
		final long uid;
		final String appKey, cid;
		String password; // md5 hex as the client sends it
		String baseInfo, exInfo; // Base64 text, as sent
		long setupId;
		final Set<Long> friends = new LinkedHashSet<>(), blacklist = new LinkedHashSet<>();
		Double xpos, ypos;
		/** Pushes not acked yet, by "u"/"t"/"s" + message id. */
		final Map<String, Push> pending = new LinkedHashMap<>();
		StandIn.Conn conn;
		JsonObject service; // customer-service record (uid & 0xF == 6), null for users

		Account(long uid, String appKey, String cid, String password) {
			this.uid = uid;
			this.appKey = appKey;
			this.cid = cid;
			this.password = password;
		}
	}

	record Push(int cmd, JsonObject body) {
	}

	static final class Team {
		final long id, founder;
		final int type;
		String name, exInfo;
		final Set<Long> members = new LinkedHashSet<>();
		/** Members who took themselves out: each may still send the one notice of its leaving. */
		final Set<Long> left = new HashSet<>();

		Team(long id, int type, String name, long founder) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.founder = founder;
			members.add(founder);
		}
	}

	static final class App {
		final Map<String, Account> byCid = new LinkedHashMap<>();
		long csVersion;
	}

	/** A failed request: its result code and error body. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final long code;

		Fail(long code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Map<String, App> mApps = new HashMap<>();
	private final Map<Long, Account> mAccounts = new HashMap<>();
	private final Map<Long, Long> mSessions = new HashMap<>(); // sid -> uid
	private final Map<Long, Team> mTeams = new LinkedHashMap<>();
	private final SecureRandom mRandom = new SecureRandom();
	private long mUserSeq, mTeamSeq = 100000, mMsgSeq = 1000;

	Im(String serviceFile) throws IOException {
		loadServiceAccounts(serviceFile);
	}

	/**
	 * Reads {"apps":[{"appkey", "csver", "accounts":[{uid, cid, password?, nickname, email, tel,
	 * enable, v, fid?}]}]}. A missing file means no customer-service accounts.
	 */
	private void loadServiceAccounts(String path) throws IOException {
		JsonObject root;
		try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(r).getAsJsonObject();
		} catch (NoSuchFileException e) {
			System.err.println("stand-in: no " + path + ", no customer-service accounts");
			return;
		}
		for (JsonElement e : root.getAsJsonArray("apps")) {
			JsonObject a = e.getAsJsonObject();
			App app = app(a.get("appkey").getAsString());
			app.csVersion = a.get("csver").getAsLong();
			for (JsonElement s : a.getAsJsonArray("accounts")) {
				JsonObject cs = s.getAsJsonObject();
				long uid = cs.get("uid").getAsLong();
				String cid = cs.get("cid").getAsString();
				if ((uid & 0xF) != 6 || mAccounts.containsKey(uid) || app.byCid.containsKey(cid))
					throw new IOException(path + ": bad or repeated customer-service uid/cid " + uid);
				String password = cs.has("password") ? md5(cs.remove("password").getAsString()) : null;
				Account acc = new Account(uid, a.get("appkey").getAsString(), cid, password);
				if (!cs.has("fid"))
					cs.addProperty("fid", "");
				acc.service = cs;
				app.byCid.put(cid, acc);
				mAccounts.put(uid, acc);
			}
		}
	}

	/** Handles one request frame and replies on the same connection (a serial of 0 gets none). */
	void request(StandIn.Conn conn, int cmd, int serial, long sid, long uid, String text) {
		JsonObject reply;
		long code = 0;
		try {
			JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
			reply = handle(conn, cmd, sid, uid, body);
		} catch (Fail f) {
			code = f.code;
			reply = error(f.getMessage());
		} catch (RuntimeException e) { // bad JSON, a missing or mistyped field
			code = FAILED;
			reply = error("bad request: " + e);
		}
		if (serial != 0 && !conn.send(cmd, serial, code, reply))
			conn.send(cmd, serial, FAILED, error("reply too long"));
	}

	private synchronized JsonObject handle(StandIn.Conn conn, int cmd, long sid, long uid, JsonObject b) {
		switch (cmd) {
		case REGISTER: {
			String appKey = need(text(b, "appkey"), "appkey"), cid = text(b, "cid");
			if (cid == null || cid.isEmpty())
				do
					cid = "user" + (mUserSeq + 1) + "_" + (mRandom.nextInt(9000) + 1000);
				while (app(appKey).byCid.containsKey(cid));
			return login(conn, create(appKey, cid, orEmpty(text(b, "password"))));
		}
		case LOGIN: {
			Account a = find(need(text(b, "appkey"), "appkey"), need(text(b, "cid"), "cid"));
			if (num(b, "uid") != 0 && num(b, "uid") != a.uid)
				throw new Fail(FAILED, "uid does not belong to this cid");
			checkPassword(a, text(b, "password"));
			if (num(b, "auto") == 1 && (a.setupId == 0 || num(b, "setupid") != a.setupId))
				throw new Fail(LOGIN_CONFLICT, "this install is not the one last bound to the user");
			return login(conn, a);
		}
		case PURE: {
			String appKey = need(text(b, "appkey"), "appkey"), cid = need(text(b, "cid"), "cid");
			if (num(b, "login") == 0)
				return login(conn, create(appKey, cid, orEmpty(text(b, "password"))));
			Account a = find(appKey, cid);
			checkPassword(a, text(b, "password"));
			return login(conn, a);
		}
		case HELLO:
			return new JsonObject();
		default:
			break;
		}
		Long owner = mSessions.get(sid);
		if (owner == null || owner != uid)
			throw new Fail(FAILED, "not logged in");
		Account me = mAccounts.get(uid);
		JsonObject r = new JsonObject();
		switch (cmd) {
		case GET_SETUP_ID:
			r.addProperty("setupid", 1 + (mRandom.nextLong() >>> 2));
			setReady(conn, me);
			return r;
		case SET_SETUP_ID:
			if ((me.setupId = num(b, "setupid")) == 0)
				throw new Fail(FAILED, "missing setupid");
			setReady(conn, me);
			return r;
		case GET_INFO: {
			JsonArray list = new JsonArray();
			for (long u : nums(b, "uidlist")) {
				JsonObject info = new JsonObject();
				info.addProperty("uid", u);
				Account a = mAccounts.get(u);
				for (JsonElement p : array(b, "propertylist")) {
					String value = a == null ? null : switch (p.getAsString()) {
					case "cid" -> a.cid;
					case "baseinfo" -> a.baseInfo;
					case "exinfo" -> a.exInfo;
					default -> null;
					};
					if (value != null)
						info.addProperty(p.getAsString(), value);
				}
				list.add(info);
			}
			r.add("infolist", list);
			return r;
		}
		case SET_INFO:
			if (b.has("baseinfo"))
				me.baseInfo = text(b, "baseinfo");
			if (b.has("exinfo"))
				me.exInfo = text(b, "exinfo");
			return r;
		case GET_UID: {
			App app = mApps.get(b.has("appkey") ? text(b, "appkey") : me.appKey);
			JsonArray list = new JsonArray();
			for (JsonElement c : array(b, "cidlist")) {
				Account a = app == null ? null : app.byCid.get(c.getAsString());
				list.add(a == null ? 0 : a.uid);
			}
			r.add("uidlist", list);
			return r;
		}
		case MODIFY_PASSWORD:
			if (!me.password.equals(text(b, "oldpsw")))
				throw new Fail(WRONG_PASSWORD, "old password incorrect");
			me.password = need(text(b, "newpsw"), "newpsw");
			return r;
		case GET_APP_INFO: {
			App app = mApps.get(need(text(b, "appkey"), "appkey"));
			if (app != null)
				for (Account a : app.byCid.values())
					if (a.service != null && num(a.service, "enable") != 0) {
						r.addProperty("kefu", a.uid);
						r.addProperty("csver", app.csVersion);
						break;
					}
			return r;
		}
		case GET_CS_LIST: {
			App app = mApps.get(need(text(b, "appkey"), "appkey"));
			JsonArray list = new JsonArray();
			if (app != null)
				for (Account a : app.byCid.values())
					if (a.service != null) {
						JsonObject o = new JsonObject();
						o.addProperty("csid", a.uid);
						o.add("v", a.service.get("v"));
						list.add(o);
					}
			r.add("csidverlist", list);
			return r;
		}
		case GET_CS_INFO: { // the SDK sends "appKey" here, "appkey" everywhere else
			String appKey = b.has("appKey") ? text(b, "appKey") : need(text(b, "appkey"), "appKey");
			JsonArray list = new JsonArray();
			for (long u : nums(b, "uidlist")) {
				Account a = mAccounts.get(u);
				if (a != null && a.service != null && a.appKey.equals(appKey))
					list.add(a.service.deepCopy());
			}
			r.add("cslist", list);
			return r;
		}
		case SEND_USER_MSG: {
			Account to = user(me, num(b, "touid"));
			JsonObject push = message(me, "touid", to.uid, b);
			if (!to.blacklist.contains(me.uid))
				deliver(to, "u" + num(push, "msgid"), PUSH_USER_MSG, push);
			return sent(push);
		}
		case SEND_TEAM_MSG: {
			Team t = team(num(b, "toteamid"));
			if (!t.left.remove(me.uid))
				member(me, t.id);
			JsonObject push = message(me, "toteamid", t.id, b);
			for (long m : t.members)
				if (m != me.uid)
					deliver(mAccounts.get(m), "t" + num(push, "msgid"), PUSH_TEAM_MSG, push);
			return sent(push);
		}
		case USER_MSG_RECEIVED:
			me.pending.remove("u" + num(b, "msgid"));
			return r;
		case TEAM_MSG_RECEIVED:
			me.pending.remove("t" + num(b, "msgid"));
			return r;
		case SYSTEM_MSG_RECEIVED:
			me.pending.remove("s" + num(b, "systemmsgid"));
			return r;
		case TEAM_CREATE: {
			Team t = new Team(++mTeamSeq, (int) num(b, "teamtype"), orEmpty(text(b, "teamname")), me.uid);
			mTeams.put(t.id, t);
			r.addProperty("teamid", t.id);
			r.addProperty("maxcount", TEAM_MAX_COUNT);
			return r;
		}
		case TEAM_DELETE: {
			Team t = member(me, num(b, "teamid"));
			if (t.founder != me.uid)
				throw new Fail(FAILED, "only the owner deletes a group");
			mTeams.remove(t.id);
			return r;
		}
		case TEAM_GET_ALL: {
			long of = b.has("uid") ? num(b, "uid") : me.uid;
			List<Long> ids = new ArrayList<>();
			for (Team t : mTeams.values())
				if (t.members.contains(of))
					ids.add(t.id);
			r.add("teamidlist", longs(ids));
			return r;
		}
		case TEAM_GET_INFO: {
			List<Long> ids = nums(b, "teamidlist");
			if (ids.isEmpty() || ids.size() > 4)
				throw new Fail(FAILED, "teamidlist must hold 1 to 4 ids");
			JsonArray list = new JsonArray();
			for (long id : ids) {
				Team t = mTeams.get(id);
				if (t == null)
					continue;
				JsonObject o = new JsonObject();
				o.addProperty("teamid", t.id);
				o.addProperty("teamtype", t.type);
				o.addProperty("teamname", t.name);
				o.addProperty("uid", t.founder);
				if (t.exInfo != null)
					o.addProperty("exinfo", t.exInfo);
				o.addProperty("maxcount", TEAM_MAX_COUNT);
				list.add(o);
			}
			r.add("teaminfolist", list);
			return r;
		}
		case TEAM_SET_INFO: {
			Team t = member(me, num(b, "teamid"));
			if (b.has("teamname"))
				t.name = orEmpty(text(b, "teamname"));
			if (b.has("exinfo"))
				t.exInfo = text(b, "exinfo");
			return r;
		}
		case TEAM_GET_MEMBERS:
			r.add("members", longs(team(num(b, "teamid")).members));
			return r;
		case TEAM_ADD_MEMBER: {
			Team t = member(me, num(b, "teamid"));
			Account a = user(me, num(b, "uid"));
			if (!t.members.contains(a.uid) && t.members.size() >= TEAM_MAX_COUNT)
				throw new Fail(FAILED, "the group is full");
			t.members.add(a.uid);
			return r;
		}
		case TEAM_REMOVE_MEMBER: {
			Team t = member(me, num(b, "teamid"));
			if (!t.members.remove(num(b, "uid")))
				throw new Fail(FAILED, "not a member of the group");
			if (num(b, "uid") == me.uid)
				t.left.add(me.uid);
			return r;
		}
		case TEAM_ADD_MEMBER_2_WB: {
			Account a = user(me, num(b, "uid"));
			list(me, num(b, "type")).add(a.uid);
			list(me, FRIENDS + BLACKLIST - num(b, "type")).remove(a.uid);
			return r;
		}
		case TEAM_DEL_MEMBER_FROM_WB:
			list(me, num(b, "type")).remove(num(b, "uid"));
			return r;
		case TEAM_GET_MEMBER_FROM_WB:
			r.add("uidlist", longs(list(me, num(b, "type"))));
			return r;
		case AROUND_GET_LOCATION:
			return around(me, b.get("xpos").getAsDouble(), b.get("ypos").getAsDouble(), (int) num(b, "page"));
		default:
			throw new Fail(FAILED, "unknown command " + cmd);
		}
	}

	/** The push of a new message: {fromuid, touid or toteamid, msgid, msgtype, msgcontent, sendtime}. */
	private JsonObject message(Account me, String toKey, long to, JsonObject b) {
		JsonObject push = new JsonObject();
		push.addProperty("fromuid", me.uid);
		push.addProperty(toKey, to);
		push.addProperty("msgid", ++mMsgSeq);
		push.addProperty("msgtype", num(b, "msgtype"));
		// notices (group info updated, group deleted, ...) are sent with an empty content
		if (text(b, "msgcontent") == null)
			throw new Fail(FAILED, "missing msgcontent");
		push.addProperty("msgcontent", text(b, "msgcontent"));
		push.addProperty("sendtime", now());
		return fits(push);
	}

	private static JsonObject sent(JsonObject push) {
		JsonObject r = new JsonObject();
		r.add("msgid", push.get("msgid"));
		r.add("sendtime", push.get("sendtime"));
		return r;
	}

	/** Records my position to 6 decimals (about 0.1 m), so that a page of 28 fits one frame. */
	private JsonObject around(Account me, double x, double y, int page) {
		me.xpos = Math.round(x * 1e6) / 1e6;
		me.ypos = Math.round(y * 1e6) / 1e6;
		List<Account> near = new ArrayList<>();
		for (Account a : mApps.get(me.appKey).byCid.values())
			if (a != me && a.xpos != null)
				near.add(a);
		near.sort(Comparator.comparingDouble(a -> distance(x, y, a.xpos, a.ypos)));
		JsonArray list = new JsonArray();
		for (int i = Math.max(page, 0) * AROUND_PAGE; i < near.size() && list.size() < AROUND_PAGE; i++) {
			JsonObject o = new JsonObject();
			o.addProperty("uid", near.get(i).uid);
			o.addProperty("xpos", near.get(i).xpos);
			o.addProperty("ypos", near.get(i).ypos);
			list.add(o);
		}
		JsonObject r = new JsonObject();
		r.add("userlocations", list);
		return r;
	}

	/** Great-circle distance in radians between two (longitude, latitude) points in degrees. */
	private static double distance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * Math.asin(Math.sqrt(Math.min(1, h)));
	}

	private Account create(String appKey, String cid, String password) {
		App app = app(appKey);
		if (app.byCid.containsKey(cid))
			throw new Fail(FAILED, "custom user id " + cid + " is taken");
		long uid;
		do
			uid = 10_000_000_000_000L + 16 * ++mUserSeq + 1; // low nibble 1, never 6
		while (mAccounts.containsKey(uid));
		Account a = new Account(uid, appKey, cid, password);
		app.byCid.put(cid, a);
		mAccounts.put(uid, a);
		return a;
	}

	/** Binds the account to this connection under a new sid; an older live connection is told. */
	private JsonObject login(StandIn.Conn conn, Account a) {
		if (a.password == null)
			throw new Fail(FAILED, "this account cannot log in");
		long sid;
		do
			sid = 1 + mRandom.nextInt(Integer.MAX_VALUE - 1);
		while (mSessions.containsKey(sid));
		mSessions.put(sid, a.uid);
		if (a.conn != null && a.conn != conn) {
			StandIn.Conn old = a.conn;
			old.send(PUSH_LOGIN_CONFLICT, 0, 0, new JsonObject());
			old.mUser = null;
			old.mReady = false;
		}
		if (conn.mUser != null && conn.mUser != a && conn.mUser.conn == conn)
			conn.mUser.conn = null;
		a.conn = conn;
		conn.mUser = a;
		conn.mReady = false;
		JsonObject r = new JsonObject();
		r.addProperty("uid", a.uid);
		r.addProperty("sid", sid);
		r.addProperty("cid", a.cid);
		return r;
	}

	/**
	 * The SDK marks itself logged in and then binds its setup id (LoginAction.onDone), so from then
	 * on it takes pushes: everything still stored for the user goes out now.
	 */
	private void setReady(StandIn.Conn conn, Account me) {
		if (conn.mUser != me || conn.mReady)
			return;
		conn.mReady = true;
		for (Push p : me.pending.values())
			conn.send(p.cmd(), 0, 0, p.body());
	}

	private void deliver(Account to, String key, int cmd, JsonObject body) {
		to.pending.put(key, new Push(cmd, body));
		if (to.conn != null && to.conn.mReady)
			to.conn.send(cmd, 0, 0, body);
	}

	/** Admin: a system message to (appKey, cid), kept until acked; returns its systemmsgid. */
	synchronized long systemMessage(String appKey, String cid, String text) {
		Account to = find(appKey, cid);
		long id = ++mMsgSeq;
		JsonObject push = new JsonObject();
		push.addProperty("touid", to.uid);
		push.addProperty("sendtime", now());
		push.addProperty("msgcontent", need(text, "text"));
		push.addProperty("systemmsgid", id);
		deliver(to, "s" + id, PUSH_SYSTEM_MSG, fits(push));
		return id;
	}

	/** Admin: closes the user's live connection; false when there is none. */
	synchronized boolean drop(String appKey, String cid) {
		Account a = find(appKey, cid);
		if (a.conn == null)
			return false;
		a.conn.close();
		return true;
	}

	synchronized boolean isUser(long uid) {
		return mAccounts.containsKey(uid);
	}

	synchronized void closed(StandIn.Conn conn) {
		if (conn.mUser != null && conn.mUser.conn == conn)
			conn.mUser.conn = null;
		conn.mUser = null;
	}

	private void checkPassword(Account a, String password) {
		if (a.password == null || !a.password.equals(password))
			throw new Fail(WRONG_PASSWORD, "wrong password");
	}

	private App app(String appKey) {
		return mApps.computeIfAbsent(appKey, k -> new App());
	}

	private Account find(String appKey, String cid) {
		App app = mApps.get(appKey);
		Account a = app == null || cid == null ? null : app.byCid.get(cid);
		if (a == null)
			throw new Fail(FAILED, "no user " + cid);
		return a;
	}

	/** Another account of my app. */
	private Account user(Account me, long uid) {
		Account a = mAccounts.get(uid);
		if (a == null || !a.appKey.equals(me.appKey))
			throw new Fail(FAILED, "no user " + uid);
		return a;
	}

	private Team team(long id) {
		Team t = mTeams.get(id);
		if (t == null)
			throw new Fail(FAILED, "no group " + id);
		return t;
	}

	private Team member(Account me, long teamId) {
		Team t = team(teamId);
		if (!t.members.contains(me.uid))
			throw new Fail(FAILED, "not a member of group " + teamId);
		return t;
	}

	private static Set<Long> list(Account me, long type) {
		if (type == FRIENDS)
			return me.friends;
		if (type == BLACKLIST)
			return me.blacklist;
		throw new Fail(FAILED, "type must be 1 (friends) or 2 (blacklist)");
	}

	/** A push must fit one frame. */
	private static JsonObject fits(JsonObject push) {
		if (24 + push.toString().getBytes(StandardCharsets.UTF_8).length > 2048)
			throw new Fail(FAILED, "message too long");
		return push;
	}

	static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return o;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static long num(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsLong();
	}

	private static JsonArray array(JsonObject o, String key) {
		JsonElement e = o.get(key);
		if (e == null || !e.isJsonArray())
			throw new Fail(FAILED, "missing " + key);
		return e.getAsJsonArray();
	}

	private static JsonArray longs(Iterable<Long> values) {
		JsonArray a = new JsonArray();
		values.forEach(a::add);
		return a;
	}

	private static List<Long> nums(JsonObject o, String key) {
		List<Long> list = new ArrayList<>();
		for (JsonElement e : array(o, key))
			list.add(e.getAsLong());
		return list;
	}

	private static String need(String value, String key) {
		if (value == null || value.isEmpty())
			throw new Fail(FAILED, "missing " + key);
		return value;
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	static String md5(String s) {
		return FileServer.hex(FileServer.digest("MD5", s.getBytes(StandardCharsets.UTF_8)));
	}
}
