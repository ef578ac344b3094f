/*
 * Saves an object's fields as a JSON text file and loads them back, using reflection over the
 * runtime class and up to mLevel classes of its superclass chain. saveFile builds a JSONObject
 * through getJsonObject, removes ignored keys and writes UTF-8 bytes to the path from
 * getLocalFullPath. readFromFile reads that same path, parses it, and setObjectWithJSONObject
 * converts each value to the declared field type before assigning it. The mEncrypted flag picks
 * between two file-name fields and two directory lists, and a subclass can override
 * generateLocalFullPath to stop every file operation early. The ignore, force and rename lists
 * take effect only if they are filled before a save or read.
 */
package am.store.json;

import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;
import app.context.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class JsonFileModel {
	/**
	 * File name used while mEncrypted is true; when empty or null, getLocalFullPath uses the
	 * simple class name instead.
	 */
	public String mLocalFileName = "";
	/**
	 * File name used while mEncrypted is false; ".txt" is appended unless mIsStreamData is set.
	 */
	public String mDecryptedLocalFileName = "";
	/**
	 * Number of classes, starting from the runtime class, that are searched for fields on save and
	 * read; the constructor sets 1, so only the runtime class's own declared fields take part
	 * unless a subclass raises it.
	 */
	protected int mLevel = 0; // 当前类及其超类的等级，用于找到相应的fields域
	protected boolean mIsStreamData = false; // 是否是有断点的流数据，如果是不添加".txt"后缀
	private ArrayList mIgnoreFieldsList = new ArrayList(); // json中无视的项, java对象中仍存在
	/**
	 * Named fields hold a nested object: on save they are serialized through getJsonObject at
	 * level 1, and on read a new instance of the field type is created and filled recursively.
	 */
	private ArrayList mForceFieldsList = new ArrayList(); // 强制做类内替换
	/**
	 * Selects mLocalFileName with mDirectoriesList when true, or mDecryptedLocalFileName with
	 * mDecryptedDirectoriesList when false.
	 */
	private boolean mEncrypted = false;
	private ArrayList mDirectoriesList = new ArrayList();
	private ArrayList mDecryptedDirectoriesList = new ArrayList();
	/**
	 * Consulted only while reading, and only when the JSON key matches no declared field, so files
	 * written under an old name still load.
	 */
	private HashMap mOldNewFieldsMap = new HashMap(); // key:已废弃或改名的Field，value:目前使用的Field

	/**
	 * json中无视的项, java对象中仍存在
	 * 
	 * @param field
	 */
	public void addIgnoreField(String field) {
		mIgnoreFieldsList.add(field);
	}

	/**
	 * 强制替换，json中用java对象，而java对象自动转换不了
	 * 
	 * @param field
	 */
	public void addForceField(String field) {
		mForceFieldsList.add(field);
	}

	/**
	 * Uses getFields, so it collects public fields including inherited public ones, unlike the
	 * declared-field walk used for JSON; any field that can't be read is left out of the map.
	 */
	public HashMap getModelHashMap() {
		HashMap hashMap = new HashMap();

		Field[] fields = getClass().getFields();
		for (Field field : fields) {
			try {
				hashMap.put(field.getName(), field.get(this));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return hashMap;
	}

	public JsonFileModel() { // 构造
		mEncrypted = true;
		mLevel = 1;
	}

	public void addDirectory(String dir) {
		mDirectoriesList.add(dir);
	}

	public void addDecryptedDirectory(String dir) {
		mDecryptedDirectoriesList.add(dir);
	}

	/**
	 * Cuts the list down to its first level entries, then appends dir; e.g. [a, b, c] with
	 * setDirectory("x", 1) gives [a, x]. A list shorter than level just gets dir appended.
	 */
	public void setDirectory(String dir, int level) {
		while (mDirectoriesList.size() > level) {
			mDirectoriesList.remove(mDirectoriesList.size() - 1);
		}
		mDirectoriesList.add(dir);
	}

	public void setDecryptedDirectory(String dir, int level) {
		while (mDecryptedDirectoriesList.size() > level) {
			mDecryptedDirectoriesList.remove(mDecryptedDirectoriesList.size() - 1);
		}
		mDecryptedDirectoriesList.add(dir);
	}

	/**
	 * Hook for subclasses: returning false makes isLocalFileExist, saveFile and removeFile return
	 * early. The base version always allows them.
	 */
	public boolean generateLocalFullPath() {
		return true;
	}

	/**
	 * Joins the storage root, each directory in list order, then the name; e.g. root "/s",
	 * directories [u, m] and decrypted name "cfg" give "/s/u/m/cfg.txt".
	 * DTTool.checkCreateDirectory is called on the directory part before the result is returned.
	 */
	public String getLocalFullPath() {
		String name = mEncrypted ? mLocalFileName : mDecryptedLocalFileName;
		if (name == null || name.length() <= 0) {
			name = getClass().getSimpleName();
		}
		if (!mEncrypted && !mIsStreamData) {
			if (!name.endsWith(".txt")) {
				name += ".txt";
			}
		}

		String path = "";
		// With an empty storage path the directories start from a relative path.
		if (0 < AppContext.getStoragePath().length()) {
			path = AppContext.getStoragePath();
		}
		ArrayList list = mEncrypted ? mDirectoriesList : mDecryptedDirectoriesList;
		for (String directory : (ArrayList<String>) list) {
			File file = new File(path, directory);
			path = file.toString();
		}
		DTTool.checkCreateDirectory(path);
		File file = new File(path, name);
		return file.toString();
	}

	/**
	 * True only for an existing regular file; a directory at that path counts as missing.
	 */
	public boolean isLocalFileExist() {
		if (!generateLocalFullPath()) {
			return false;
		}
		String filepath = getLocalFullPath();
		File file = new File(filepath);
		if (file.exists() && file.isFile()) {
			return true;
		} else {
			return false;
		}
	}

	/** 从文件读取数据 */
	public boolean readFromFile() {
		// Returns false when the file is missing, unreadable, empty or not a JSON object. A false
		// result from setObjectWithJSONObject can come after some fields were already assigned.
		if (!isLocalFileExist()) {
			return false;
		}

		String filepath = getLocalFullPath();
		File file = new File(filepath);
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DTLog.e(e.getMessage() + " \n filepath=" + filepath);
			return false;
		}

		byte[] buffer;
		try {
			// The buffer is sized by available() and filled with a single read call.
			buffer = new byte[fileInputStream.available()];
			fileInputStream.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				fileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Decodes as UTF-8, the same charset saveFile writes with.
		String json = EncodingUtils.getString(buffer, "UTF-8");
		if (json == null) {
			return false;
		}
		if (json.length() == 0) {
			return false;
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e(e.toString() + " json=" + json);
			return false;
		}

		if (!setObjectWithJSONObject(this, jsonObject, mLevel, mForceFieldsList, mIgnoreFieldsList)) {
			return false;
		}

		return true;
	}

	/**
	 * Walks the JSON keys. For each key it skips ignored names, finds the field by name or through
	 * the rename map, converts the value in a fixed order of steps by the field's generic type,
	 * then handles enums and force fields, and assigns the value. Keys with no matching field, and
	 * most failures, skip just that key. It returns false only when an ArrayList<String>,
	 * ArrayList<Long> or HashMap<String, java.lang.X> field gets a value of the wrong shape; keys
	 * handled before that point stay assigned.
	 */
	private boolean setObjectWithJSONObject(Object object, JSONObject jsonObject, int level, ArrayList forceFieldsList, ArrayList ignoreFieldsList) {
		if (object == null) {
			object = this;
		}

		Iterator iterator = jsonObject.keys();
		while (iterator.hasNext()) {

			// 为该key找到对应的value
			String key = (String) iterator.next();
			if (ignoreFieldsList != null) {
				if (ignoreFieldsList.contains(key)) {
					continue;
				}
			}
			Object value;
			try {
				value = jsonObject.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e(e.getMessage() + " \n jsonObject=" + jsonObject + " \n key=" + key);
				continue;
			}

			// 找到该key对应的field对象
			Field field = getDeclaredField(object, key);
			// The rename map is only tried after the key itself matches no field.
			if (field == null && mOldNewFieldsMap.containsKey(key)) { // 修改废弃的key
				field = getDeclaredField(object, (String) mOldNewFieldsMap.get(key));
			}
			if (field == null) {
				continue;
			}

			// 特殊设置, json格式特殊导致的值提取出来的字符串要处理成达成相应的field数据
			// 1.field是ArrayList，value也要处理成ArrayList
			if (field.getGenericType().toString().equals("class java.util.ArrayList")) {
				String valueString = String.valueOf(value);
				valueString = valueString.replaceFirst("\\[", ""); // 去掉头尾
				valueString = valueString.replaceFirst("\\]", ""); // 去掉头尾
				if (valueString.trim().length() == 0) {
					DTLog.d("value is null");
					continue;
				}
				String[] valueStringArray = valueString.split(","); // 可能有空格
				ArrayList<String> arrayList = new ArrayList<String>();
				for (int i = 0; i < valueStringArray.length; i++) {
					arrayList.add(toStr(valueStringArray[i])); // 去掉前面的空格和头尾的双引号
				}
				value = arrayList;
			}

			// 2.field是HashMap，value也要处理成HashMap，只保留key是整数的项，value是String
			if (field.getGenericType().toString().startsWith("class java.util.HashMap")) {
				String valueString = String.valueOf(value);
				if (valueString.trim().length() == 0) {
					DTLog.d("HashMap value is null");
					continue;
				}
				if ("{".equals(String.valueOf(valueString.charAt(0))) && "}".equals(String.valueOf(valueString.charAt(valueString.length()-1)))) { // 去掉头尾
					valueString = valueString.substring(1, valueString.length() - 1);
				}
				String[] keyValueStringArray = valueString.split(",");
				HashMap<String, String> hashMap = new HashMap<String, String>();
				for (int i = 0; i < keyValueStringArray.length; i++) {
					String[] keyValue = keyValueStringArray[i].trim().split("=");
					// A piece with exactly two parts is kept only if its key is all digits. Any
					// other non-empty piece is stored as its text before the first "=" with an
					// empty value; e.g. "x" gives x mapped to "".
					if (keyValue.length == 2) {
						DTLog.d("HashMap " + keyValue[0] + ":" + keyValue[1]);
						if (isNumeric(keyValue[0].trim())) {
							hashMap.put(keyValue[0].trim(), keyValue[1].trim());
						}
					} else if (keyValue[0].trim().length() > 0) {
						hashMap.put(keyValue[0].trim(), "");
					}
				}
				value = hashMap;
			}

			// 3.field是ArrayList<String>，而value是JSONArray
			if (value != null) {
				// The generic type text must match exactly. A JSON value that is not an array ends
				// the whole read with false.
				if (field.getGenericType().toString().equals("java.util.ArrayList<java.lang.String>")) {
					if (!(value instanceof JSONArray)) {
						DTLog.e("value is not JSONArray ! value=" + value);
						return false;
					}

					JSONArray jsonArray = (JSONArray) value;
					ArrayList arrayList = new ArrayList();
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							arrayList.add(jsonArray.getString(i));
						} catch (JSONException e) {
							e.printStackTrace();
							DTLog.e(e.toString() + " \n jsonArray=" + jsonArray + "\n i=" + i);
							return false;
						}
					}
					value = arrayList;
				}
			}

			// 3-1.field是ArrayList<Long>，而value是JSONArray
			if (value != null) {
				if (field.getGenericType().toString().equals("java.util.ArrayList<java.lang.Long>")) {
					if (!(value instanceof JSONArray)) {
						DTLog.e("value is not JSONArray ! value=" + value);
						return false;
					}

					JSONArray jsonArray = (JSONArray) value;
					ArrayList<Long> arrayListLong = new ArrayList<Long>();
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							// getLong turns each array element into a long before it is stored in
							// the list.
							arrayListLong.add(jsonArray.getLong(i));
						} catch (JSONException e) {
							e.printStackTrace();
							DTLog.e(e.toString() + " \n jsonArray=" + jsonArray + "\n i=" + i);
							return false;
						}
					}
					value = arrayListLong;
				}
			}

			// 4.field是java.util.HashMap<java.lang.String, java.lang.Number>等，而value是JSONObject
			if (value != null) {
				// Matches any HashMap<String, java.lang.X>; inner values are copied as the JSON
				// library returns them, except that numbers of a HashMap<String, Long> are made Long.
				if (field.getGenericType().toString().startsWith("java.util.HashMap<java.lang.String, java.lang.")) {
					if (!(value instanceof JSONObject)) {
						DTLog.e("value is not JSONObject ! value=" + value);
						return false;
					}

					JSONObject jsonObjectForHashMap = (JSONObject) value;
					HashMap<String, Object> hashMapInner = new HashMap<String, Object>();
					Iterator iteratorForHashMap = jsonObjectForHashMap.keys();
					while (iteratorForHashMap.hasNext()) {
						// 为该key找到对应的value
						String keyString = (String) iteratorForHashMap.next();
						Object valueObject;
						try {
							valueObject = jsonObjectForHashMap.get(keyString);
						} catch (JSONException e) {
							e.printStackTrace();
							DTLog.e(e.toString() + " \n jsonObjectForHashMap=" + jsonObjectForHashMap + "\n keyString=" + keyString);
							return false;
						}

						if (valueObject instanceof Number && field.getGenericType().toString().equals("java.util.HashMap<java.lang.String, java.lang.Long>")) {
							valueObject = ((Number) valueObject).longValue();
						}
						hashMapInner.put(keyString, valueObject);
					}
					value = hashMapInner;
				}
			}

			// 5.field是枚举类型
			if (field.getType().isEnum()) {
				DTLog.d("field.getGenericType().toString()2==" + field.getGenericType().toString());
				// 根据field属于的Enum名和跟着参数名称定义的enumValueName取得Enum
				Class enumClass = field.getType();
				Method valueOfMethod;
				try {
					valueOfMethod = enumClass.getDeclaredMethod("valueOf", new Class[] { String.class });
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					DTLog.e("c.getDeclaredMethod error!");
					continue;
				}

				try {
					value = valueOfMethod.invoke(enumClass, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					DTLog.e("method.invoke error! c=" + enumClass + " value=" + value);
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					DTLog.e("method.invoke error! c=" + enumClass + " value=" + value);
					continue;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					DTLog.e("method.invoke error! c=" + enumClass + " value=" + value);
					continue;
				}
			}

			// Membership is checked in mForceFieldsList, not the forceFieldsList argument, so the
			// check also runs inside nested calls. The field type needs an accessible no-argument
			// constructor, and the JSON value must be an object; otherwise the key is skipped.
			if (mForceFieldsList.contains(field.getName())) { // 强制转换

				if (!(value instanceof JSONObject)) {
					DTLog.e("value is not JSONObject");
					continue;
				}
				JSONObject forceJsonObject = (JSONObject) value;

				try {
					value = field.getType().newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
					DTLog.e("field.getType().newInstance() error!");
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					DTLog.e("field.getType().newInstance() error!");
					continue;
				}
				// In the nested call, field lookup still walks mLevel classes of the new object's
				// class, because getDeclaredField reads mLevel directly.
				if (!setObjectWithJSONObject(value, forceJsonObject, 1, null, null)) {
					DTLog.e("setObjectWithJSONObject error! value=" + value + " forceJsonObject=" + forceJsonObject);
					continue;
				}
			}

			// 赋值
			field.setAccessible(true);
			if (value == null) {
				DTLog.d("key:" + key + ", value is null \n" + field.getGenericType().toString() + " \n" + field.getType().toString());
				continue;
			}

			try {
				// A value the field type can't take, such as a string for an int field, throws
				// IllegalArgumentException, and only this key is skipped.
				field.set(object, value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				DTLog.e(e.toString() + "key:" + key + ", value:" + value + "\n" + "field.getName():" + field.getName() + "\n" + "field.getGenericType():"
						+ field.getGenericType().toString() + "\n" + "field.getType():" + field.getType().toString() + " " + field.getType().isEnum() + "\n"
						+ "field.getDeclaringClass():" + field.getDeclaringClass().toString() + "\n" + field.getDeclaringClass().isEnum());
				continue;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				DTLog.e(e.toString() + "\n" + "key:" + key + ", value:" + value + "\n" + "field.getName():" + field.getName() + "\n" + "field.getGenericType():"
						+ field.getGenericType().toString() + "\n" + "field.getType():" + field.getType().toString() + " " + field.getType().isEnum() + "\n"
						+ "field.getDeclaringClass():" + field.getDeclaringClass().toString() + "\n" + field.getDeclaringClass().isEnum());
				continue;
			}
		}

		return true;
	}

	/**
	 * Collects the declared fields of level classes, starting from the object's class. Fields
	 * typed Runnable, ignored names and static fields are skipped. ArrayList<String> and
	 * ArrayList<Long> values become JSONArray, HashMap<String, java.lang.X> values become
	 * JSONObject, and force fields become nested objects built at level 1. Each result is put
	 * under the field's name. If level reaches JsonFileModel itself, its own instance fields are
	 * collected too.
	 */
	private JSONObject getJsonObject(Object object, int level, ArrayList forceFieldsList, ArrayList ignoreFieldsList) {
		if (object == null) {
			object = this;
		}

		Class ownerClass = object.getClass();
		ArrayList fieldsList = new ArrayList();
		for (int i = 0; i < level; i++) {
			Field[] fields = ownerClass.getDeclaredFields(); // 所有字段
			int count = fields.length;
			for (int j = 0; j < count; j++) {
				Field field = fields[j];
				if (field.getGenericType().toString().equals("interface java.lang.Runnable")) { // 忽略Runnable
					continue;
				}
				fieldsList.add(field);
			}
			ownerClass = ownerClass.getSuperclass(); // 超类
		}

		JSONObject jsonObject = new JSONObject();
		Iterator iterator = fieldsList.iterator();
		while (iterator.hasNext()) {
			Field field = (Field) iterator.next();

			if (ignoreFieldsList != null) {
				if (ignoreFieldsList.contains(field.getName())) {
					continue;
				}
			}

			// Static fields are left out, so constants don't appear in the JSON.
			if (Modifier.isStatic(field.getModifiers())) { // static
															// field，其实是为json过滤忽略的
				continue;
			}

			Object value = null;
			field.setAccessible(true);
			try {
				value = field.get(object);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				DTLog.e("field.get(object) error! field=" + field.getName() + " object=" + object + " field.getGenericType().toString()="
						+ field.getGenericType().toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				DTLog.e("field.get(object) error! field=" + field.getName() + " object=" + object + " field.getGenericType().toString()="
						+ field.getGenericType().toString());
			}

			if (value != null) { // 特殊处理

				// 1.field是ArrayList<String>，而value是ArrayList
				if (field.getGenericType().toString().equals("java.util.ArrayList<java.lang.String>")) {
					if (!(value instanceof ArrayList)) {
						DTLog.e("!(value instanceof ArrayList)");
						// On a runtime type mismatch, the object built so far is returned, and the
						// remaining fields are not saved.
						return jsonObject;
					}

					ArrayList arrayList = (ArrayList) value;
					value = new JSONArray(arrayList);
				}

				// 1-1.field是ArrayList<Long>，而value是ArrayList
				if (field.getGenericType().toString().equals("java.util.ArrayList<java.lang.Long>")) {
					if (!(value instanceof ArrayList)) {
						DTLog.e("!(value instanceof ArrayList)");
						return jsonObject;
					}

					ArrayList arrayListLong = (ArrayList) value;
					value = new JSONArray(arrayListLong);
				}

				// 2.field是java.util.HashMap<java.lang.String, java.lang.Number>等，而value是HashMap
				if (field.getGenericType().toString().startsWith("java.util.HashMap<java.lang.String, java.lang.")) {
					if (!(value instanceof HashMap)) {
						DTLog.e("!(value instanceof HashMap)");
						return jsonObject;
					}

					HashMap hashMap = (HashMap) value;
					value = new JSONObject(hashMap);
				}

				// 3.强制内部比正常的json继续
				if (forceFieldsList != null) {
					if (forceFieldsList.contains(field.getName())) {
						value = getJsonObject(value, 1, null, null);
					}
				}
			}

			// 赋值
			try {
				// org.json's put removes the key when the value is null, so null fields are absent
				// from the saved file.
				jsonObject.put(field.getName(), value);
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("result.put(field.getName(), value) error! , field.getName()=" + field.getName() + " value=" + value
						+ " field.getGenericType().toString()=" + field.getGenericType().toString());
			}
		}

		return jsonObject;
	}

	/**
	 * writeBytesToFile reports failures only through the log, so this returns true once encoding
	 * succeeds.
	 */
	public boolean saveFile() {
		if (!generateLocalFullPath()) {
			return false;
		}

		// 转Json对象jsonObject
		JSONObject jsonObject = getJsonObject(null, mLevel, mForceFieldsList, mIgnoreFieldsList);
		// Removal works on top-level key names only; nested force objects are built with no ignore
		// list.
		if (!mIgnoreFieldsList.isEmpty()) {
			Iterator iterator = mIgnoreFieldsList.iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				jsonObject.remove(key);
			}
		}

		// 保存json字符串
		byte[] dataByte;
		try {
			dataByte = jsonObject.toString().getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DTLog.e("UnsupportedEncodingException error! jsonObject=" + jsonObject.toString() + " path=" + getLocalFullPath());
			return false;
		}

		writeBytesToFile(dataByte, getLocalFullPath());
		return true;
	}

	/**
	 * Deletes the file at the current path if it exists; the outcome of delete is not reported.
	 */
	public void removeFile() {
		if (!generateLocalFullPath()) {
			return;
		}
		String filepath = getLocalFullPath();
		File file = new File(filepath);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Tries the object's own class, then each superclass, for up to mLevel classes, and returns
	 * the first match, so a subclass field hides a same-named parent field. With mLevel 2 and B
	 * extending A, a key declared only in A is found on the second pass. Returns null when no
	 * class has the key, or for a null or empty key.
	 */
	private Field getDeclaredField(Object object, String key) {
		if (key == null) {
			DTLog.e("key == null");
			return null;
		}
		if (key.length() == 0) {
			DTLog.e("key.length() == 0");
			return null;
		}

		if (object == null) {
			object = this;
		}

		Field field = null;
		Class ownerClass = object.getClass();
		int i;
		for (i = 0; i < mLevel; i++) {
			try {
				field = ownerClass.getDeclaredField(key);
				break;
			} catch (NoSuchFieldException e) {
				// 在超类中继续查找
			}

			ownerClass = ownerClass.getSuperclass();
		}

		return field;
	}

	// ##########下面是基本读写操作##########
	protected byte[] readBytesFromFile(String filepath) {
		File file = new File(filepath);
		FileInputStream fileInputStream;
		if (!file.exists()) {
			return null;
		}
		try {
			fileInputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}

		try {
			byte[] buffer = new byte[fileInputStream.available()];
			fileInputStream.read(buffer);
			return buffer;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				fileInputStream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Synchronized on the instance, so two writes through the same object don't interleave. It
	 * creates missing parent directories and the file first, and FileOutputStream then replaces
	 * any old content. Failures are logged and the method just returns.
	 */
	protected synchronized void writeBytesToFile(byte[] data, String localFullPath) {
		File file = new File(localFullPath);

		// 判断文件是否存在，若没有先创建
		if (!file.exists()) {
			if (!file.getParentFile().exists()) {
				if (!file.getParentFile().mkdirs()) {
					DTLog.e("create localPath error:" + localFullPath);
					return;
				}
			}
			try {
				if (!file.createNewFile()) {
					DTLog.e("file createNewFile error! filepath=" + file.toString());
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("file createNewFile error! filepath=" + file.toString());
				return;
			}
		}

		FileOutputStream fileOutputStream;
		try {
			fileOutputStream = new FileOutputStream(localFullPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DTLog.e("FileOutputStream error! localFullPath=" + localFullPath);
			return;
		}

		try {
			fileOutputStream.write(data);
			fileOutputStream.flush();

		} catch (IOException e) {
			e.printStackTrace();
			DTLog.e("fileOutputStream.write error! ");

		} finally {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("fileOutputStream.close error!");
				return;
			}
		}
	}

	/**
	 * Maps an old JSON key to the current field name. It is used only on read, so saves always
	 * write current names.
	 */
	protected void addRenameField(String from, String to) {
		mOldNewFieldsMap.put(from, to);
	}

	/**
	 * 判断传入的字符串是数字类型
	 */
	public static boolean isNumeric(String valueString) {
		// "[0-9]*" also matches the empty string, and it allows no sign or decimal point: "12"
		// gives true, "" gives true, "-1" gives false.
		Pattern pattern = Pattern.compile("[0-9]*"); // 通过sdk自带的Pattern类来实现
		return pattern.matcher(valueString).matches();
	}

	/**
	 * 判断传入的字符串数组的每个字符串是否数字类型
	 */
	public static boolean isNumeric(String[] stringArr) {
		// The result is true only when every trimmed entry is digits-only; the loop stops at the
		// first entry that fails.
		if (stringArr == null) {
			return false;
		}
		if (stringArr.length == 0) {
			return false;
		}

		boolean result = false;
		for (int i = 0; i < stringArr.length; i++) {
			Pattern pattern = Pattern.compile("[0-9]*"); // 通过sdk自带的Pattern类来实现
			result = pattern.matcher(stringArr[i].trim()).matches();
			if (!result) {
				break;
			}
		}

		return result;
	}

	// 去掉前面的空格和头尾的双引号
	public static String toStr(String original) {
		if (original == null) {
			return "";
		}

		original = original.trim();
		if (original.trim().length() == 0) {
			return "";
		}

		String value = original;
		if ("\"".equals(String.valueOf(value.charAt(0))) && "\"".equals(String.valueOf(value.charAt(value.length()-1)))) { // 去掉头尾
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}
}
