/*
 * Loads the file-transfer client's settings from a properties file and turns them into server,
 * credential, timeout and data node data. loadConf fills the fields and parseConf then builds the
 * node lists. Pushed node lists arrive as JSON in the nodesInfo property; updateConf writes them
 * back to the file, and nodesInfoToBean re-parses them only when nodelist.version changes.
 * getDataNodeList and fetchDataNodeList return nodes with masters first and the rest shuffled. A
 * vsysmap JSON map translates alias system names before node lookups.
 */
package com.renribex.fts.client;

import com.renribex.fts.client.helper.ClientHelper;
import com.renribex.fts.client.model.NodeInfo;
import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.common.helper.CapabilityDebugHelper;
import com.renribex.fts.common.model.Node;
import com.renribex.fts.common.model.PushDataNodeInfo;
import com.renribex.fts.common.scrt.ScrtUtil;
import com.renribex.fts.common.socket.FtpConnector;
import com.renribex.fts.utils.GsonUtil;
import com.renribex.fts.utils.MClassLoaderUtil;
import com.renribex.fts.utils.MD5Util;
import com.renribex.fts.utils.NullDefTool;
import com.renribex.fts.utils.PropertiesTool;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpClientConfig {
	private static final Logger log = LoggerFactory.getLogger(FtpClientConfig.class);
	private static final String ClientConfigPath = "FtpClientConfig.properties";

	private static final String ApiVersionFlag = "api.version";
	private static final String NodelistVersionFlag = "nodelist.version";
	private static final String NodesInfoFlag = "nodesInfo";
	private static final String VsysmapFlag = "vsysmap";
	private static final String ClientIp = "client.ip";
	private static final String ConnectTimeout = "connect.timeout";
	/**
	 * Static, so a path given to one constructor also applies to every instance built afterwards,
	 * including the shared singleton.
	 */
	private static String confFilePath;// === 配置文件可以单独指定 ====//
	private File confFile;
	private String serversConnect;// 服务端地址
	private String serverIp;// 服务端 ip
	private String clientIp;// 客户端自定义ip
	private int port;// ftp服务端口
	private int apiCmdPort;// Api服务端口
	private String uid;// UID
	private String passwd;// 密码
	private String passwdMd5;
	private boolean usedTargetNode;// 是否使用目标节点发送请求
	private List<Node> defDataNodes;// 配置的默认的datenode列表
	private List<Node> allDataNodes = new ArrayList<Node>();// 服务器返回的所有datenode列表+defDataNodes
	private boolean doneUpdateNodeInfoByOther;// 是否完成通过其他节点更新nodelistVersion

	private String apiVersion;// 接口版本
	private String nodesInfo;// datenode列表信息
	private String nodelistVersion;// datenode列表版本号
	private String vsysmapJson;

	private Properties confProperties = new Properties();
	/**
	 * Cache key for lastInitedNodelist: the nodelist.version value that was last parsed.
	 */
	private String lastInitedNodelistVersion;
	private List<PushDataNodeInfo> lastInitedNodelist;
	private Map<String, String> vsysMap = new HashMap<>();
	private boolean updatedConfig;// 扫描过程中是否更新配置文件的标识
	private boolean doneUpdateConfig;// 是否更新过配置文件
	private boolean byApi = false;

	/**
	 * Holds seconds only as a default; after loadConf it holds milliseconds.
	 */
	private int connectTimeout = 5;// 连接超时5秒

	/**
	 * Volatile so the unlocked null check in getInstance sees a fully built instance.
	 */
	private static volatile FtpClientConfig instance = null;
	private static Object lock = new Object();
 
	private String endpoint = "";
	private String accessKeyId = "";
	private String accessKeySecret = "";
	private String bucketName = "";

	private static final String endpointFlag = "endpoint";
	private static final String accessKeyIdFlag = "accessKeyId";
	private static final String accessKeySecretFlag = "accessKeySecret";
	private static final String bucketNameFlag = "bucketName";

	// ========= 无参构造 ===========//
	public FtpClientConfig() {

	}
 
	// ========= 构造方法 ===========//
	public FtpClientConfig(boolean isbyApi) throws FtpException {
		// With byApi set, the file is loaded, a server update is tried, and the file is reloaded
		// if that update succeeds; otherwise the file is only loaded.
		this.byApi = isbyApi;
		if (byApi) {
			initByUpdate();
		} else {
			init();
		}
	}

	// ======= 指定配置路径构造 ========//
	public FtpClientConfig(boolean isbyApi, String confFilePath) throws FtpException {
		// 一旦构造的时候指定了 key 路径就一直走这个路径的配置文件

		FtpClientConfig.confFilePath = confFilePath;
		// Overwrites the shared static path before loading, so later default-path lookups also use
		// this file.
		this.byApi = isbyApi;
		if (byApi) {
			initByUpdate();
		} else {
			init();
		}
	}

	/**
	 * The API flavour gets a fresh object from the no-arg constructor, so no file is loaded; the
	 * non-API flavour shares the lazily built singleton.
	 */
	public static FtpClientConfig getInstance(boolean isbyApi) throws FtpException {
		if (isbyApi) {
			return new FtpClientConfig();
		} else {
			if (instance != null) {
				return instance;
			}
			// Double-checked locking: only the first caller that finds instance null builds it,
			// and the others reuse it.
			synchronized (lock) {
				if (instance == null) {
					instance = new FtpClientConfig(false);
				}
			}
			return instance;
		}
	}

	// ===== 创建单例 ======//
	public static FtpClientConfig getInstance() throws FtpException {
		if (instance != null) {
			return instance;
		}
		synchronized (lock) {
			if (instance == null) {
				instance = new FtpClientConfig(false);
			}
		}

		return instance;
	}

	/**
	 * Builds a new, non-shared instance on each call and also changes the static path for later
	 * instances.
	 */
	public static FtpClientConfig getInstance(String confFilePath) throws FtpException {
		// ========== 实例化时指定 key 路径 =======//
		return new FtpClientConfig(false, confFilePath);
	}

	public static String getConfFilePath() {
		return confFilePath;
	}

	public static void setConfFilePath(String confFilePath) {
		FtpClientConfig.confFilePath = confFilePath;
	}

	/**
	 * loadConf must run before parseConf, because parseConf reads serversConnect, vsysmapJson and
	 * confProperties. Any failure, including a missing cmd.port or servers.connect, is wrapped as
	 * FTSE0516.
	 */
	private void init() throws FtpException {
		try {
			loadConf(FtpClientConfig.confFilePath);
			parseConf();
		} catch (Exception e) {
			throw new FtpException("FTSE0516", e);
		}
	}

	private void initByUpdate() throws FtpException {
		init();
		// ClientHelper pushes new node data into this object. On success the whole file is
		// reloaded so fields such as nodesInfo and vsysMap match what was saved.
		boolean succ = updateConf();
		log.debug("初始化时更新配置#{}", succ);
		if (succ) {
			init();
		}
	}

	// 获得链接
	public FtpConnector getConnector() throws FtpException {
		// Always connects to the first host in servers.connect, and a new connector is built on
		// every call.
		return new FtpConnector(serverIp, port);
	}

	private void loadConf(String filePath) throws IOException {
		// 载入配置文件：未指定路径时依次找工作目录、configPath目录、类路径
		boolean defPath = filePath == null;
		// An explicit path is used as given; the fallback search runs only when no path was set.
		if (defPath) {
			filePath = System.getProperty("user.dir") + File.separator + ClientConfigPath;
		}
		if (defPath && !new File(filePath).exists()) {
			filePath = System.getProperty("configPath") + File.separator + ClientConfigPath;
		}
		// The last fallback is a classpath resource; if that lookup yields null, the check below
		// rejects it.
		if (defPath && !new File(filePath).exists()) {
			filePath = MClassLoaderUtil.getResourceFile(ClientConfigPath);
		}
		if (filePath == null) {
			throw new RuntimeException("配置文件路径为空");
		}
		File file = new File(filePath);
		if (file.exists() == false) {
			throw new IOException("配置文件不存在#" + filePath);
		}
		this.confFile = file;
		try {
			log.debug("加载配置信息...{}", filePath);
			PropertiesTool.load(confProperties, file);
			this.serversConnect = confProperties.getProperty("servers.connect");

			// ==== servers.connect 支持逗号分隔的多个 ip:port,取第一个作为服务端 ====//
			String[] connArr = serversConnect.split(",");
			// servers.connect "hostA:2121,hostB:2121" gives serverIp hostA and port 2121, and
			// later entries are used only as default nodes in parseConf.
			String[] arr = connArr[0].split(":");
			this.serverIp = arr[0];

			// ===== 设置客户端ip ========//
			this.clientIp = confProperties.getProperty(ClientIp);
			this.port = Integer.parseInt(arr[1]);
			// Integer.parseInt throws on a missing cmd.port, so the property is effectively
			// required.
			this.apiCmdPort = Integer.parseInt(confProperties.getProperty("cmd.port"));
			this.uid = confProperties.getProperty("uid");
			String pw = confProperties.getProperty("passwd");
			if (pw != null && pw.length() > 0) {
				// A value that starts with the 7-character prefix "${3DES}" is decrypted after the
				// prefix is cut off.
				if (pw.startsWith("${3DES}")) {
					pw = ScrtUtil.decryptEsb(pw.substring(7));
					passwd = pw;
				} else {
					passwd = pw;
					// A plaintext password is encrypted and written back to the file immediately,
					// so the first load rewrites the config file.
					confProperties.setProperty("passwd", "${3DES}" + ScrtUtil.encryptEsb(pw));
					this.saveConf();
				}
				// The MD5 is always taken from the plaintext, whichever branch produced it.
				this.passwdMd5 = MD5Util.md5(pw);
			}
			this.apiVersion = confProperties.getProperty(ApiVersionFlag);
			this.nodelistVersion = confProperties.getProperty(NodelistVersionFlag);
			this.nodesInfo = confProperties.getProperty(NodesInfoFlag);
			this.vsysmapJson = confProperties.getProperty(VsysmapFlag);
			this.endpoint = confProperties.getProperty(endpointFlag);
			this.accessKeyId = confProperties.getProperty(accessKeyIdFlag);
			this.accessKeySecret = confProperties.getProperty(accessKeySecretFlag);
			this.bucketName = confProperties.getProperty(bucketNameFlag);
			try {
				// The timeout is clamped to 1..60 seconds: "90" becomes 60 and "0" becomes 1. A
				// missing or non-numeric value falls back to 5.
				this.connectTimeout = Integer.parseInt(confProperties.getProperty(ConnectTimeout));
				if (connectTimeout > 60) {
					connectTimeout = 60;
				} else if (connectTimeout < 1) {
					connectTimeout = 1;
				}
			} catch (Exception e) {
				this.connectTimeout = 5;
			} finally {
				// Runs after either branch, so the stored value is in milliseconds: "90" gives
				// 60000 and no value gives 5000.
				connectTimeout = connectTimeout * 1000;
			}

		} catch (IOException e) {
			log.error("配置文件[{}]加载失败", filePath, e);
			throw e;
		}
		log.debug("配置文件[{}]加载成功!", filePath);
	}

	private void parseConf() {
		// Goes through the version cache, so unchanged node JSON is not parsed again.
		List<PushDataNodeInfo> infoList = nodesInfoToBean();
		// ===== 重要:每次都要刷新vsysmap=====//
		parseVsysmapJson(this.vsysmapJson);

		List<Node> tmpAllDataNodes = new ArrayList<>();
		if (infoList != null) {
			for (PushDataNodeInfo nodeInfo : infoList) {
				Node node = new Node();
				node.setName(nodeInfo.getNodeName());
				String[] addrArr = nodeInfo.getAddr().split(":");
				node.setIp(addrArr[0]);
				node.setFtpServPort(Integer.parseInt(addrArr[1]));
				node.setCmdPort(NullDefTool.defNull(nodeInfo.getApiCmdPort(), 0));
				tmpAllDataNodes.add(node);
			}
		}
		// ====== 把配置文件默认的节点添加 =======//
		String[] connArr = serversConnect.split(",");
		// Servers from servers.connect are appended after the pushed nodes and named DefCli0,
		// DefCli1 and so on, so allDataNodes always contains at least these entries.
		for (int i = 0; i < connArr.length; i++) {
			String[] arr = connArr[i].split(":");
			Node node = new Node();
			node.setName("DefCli" + i);
			node.setIp(arr[0]);
			node.setFtpServPort(Integer.parseInt(arr[1]));
			tmpAllDataNodes.add(node);
		}

		// The new list is swapped in first and the old one is then emptied, so any caller still
		// holding the old list from getAllDataNodes sees it become empty.
		List<Node> _allDataNodes = allDataNodes;
		allDataNodes = tmpAllDataNodes;
		_allDataNodes.clear();
	}

	private void saveConf() throws IOException {
		FileOutputStream fos = null;
		log.debug("保存配置到文件:{}", confFile.getPath());
		try {
			fos = new FileOutputStream(confFile);
			// Properties.store rewrites the whole file from confProperties, so comments and key
			// order from the original file are not kept.
			confProperties.store(fos, "ESBFileClientConfig");
		} catch (IOException ex) {
			log.error("配置文件保存失败!", ex);
			throw ex;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					log.error("关闭流异常!", ex);
				}
			}
		}
	}

	/**
	 * Wraps save failures as FTSE0517 for callers that only declare FtpException.
	 */
	private void saveConf2() throws FtpException {
		try {
			this.saveConf();
		} catch (IOException e) {
			throw new FtpException("FTSE0517", e);
		}
	}

	public boolean updateConf() throws FtpException {
		// The empty list and the flag are passed to ClientHelper, which performs the update and
		// reports success.
		return ClientHelper.forceUpdateConf(this, new ArrayList<>(), true);
	}

	public boolean updateConf(String nodesInfo, String serverNodelistVersion, String vsysmap)
			throws FtpException {
		// ==== 过短的 nodesInfo 视为无效,不更新 ====//
		if (nodesInfo == null || nodesInfo.length() < 5) {
			return false;
		}
		log.debug("开始更新客户端dataNode列表...nodesInfo:{},serverNodelistVersion:{},vsysmap:{}", nodesInfo, serverNodelistVersion,
				vsysmap);
		// ==== serverNodelistVersion 可以为 null ====//
		if (serverNodelistVersion == null) {
			// Stored as an empty string so that a later version comparison differs from any real
			// version and forces a re-parse.
			serverNodelistVersion = "";
		}
		PropertiesTool.setByNullSafe(confProperties, NodesInfoFlag, nodesInfo);
		PropertiesTool.setByNullSafe(confProperties, NodelistVersionFlag, serverNodelistVersion);
		PropertiesTool.setByNullSafe(confProperties, VsysmapFlag, vsysmap);

		// Only the properties and the file change here. Fields like nodesInfo and vsysMap stay
		// stale until init runs again, but nodesInfoToBean reads confProperties directly and so
		// picks up the new list.
		this.saveConf2();
		this.updatedConfig = true;
		return true;
	}

	public void updateConfig(String nodesInfo, String serverNodelistVersion, String vsysmap)
			throws FtpException {
		// Runs at most once until updatedConfig is cleared through setUpdatedConfig, because a
		// successful updateConf sets that flag.
		if (updatedConfig) {
			return;
		}
		updateConf(nodesInfo, serverNodelistVersion, vsysmap);
	}

	private List<PushDataNodeInfo> nodesInfoToBean() {
		List<PushDataNodeInfo> infoList = lastInitedNodelist;
		String nodelistVersion = confProperties.getProperty(NodelistVersionFlag);
		// Parses again on the first call or when the stored version changed. If the nodes JSON
		// changes but the version stays the same, the cached list is returned.
		if (lastInitedNodelistVersion == null
				|| lastInitedNodelistVersion.equals(nodelistVersion) == false) {
			String nodesStr = confProperties.getProperty(NodesInfoFlag);

			CapabilityDebugHelper.markCurrTime("fetchDataNodeList-fromJson");
			infoList = fromJson2NodeInfos(nodesStr);
			CapabilityDebugHelper.markCurrTime("fetchDataNodeList-fromJson2");
			lastInitedNodelistVersion = nodelistVersion;
			lastInitedNodelist = infoList;
		}
		return infoList;
	}

	/**
	 * Only pushed nodes are returned here; the servers.connect defaults are not added. An
	 * exception while reading is logged, and whatever was collected before it is still returned.
	 */
	public List<Node> getDataNodeList(String sysName) {
		CapabilityDebugHelper.markCurrTime("getDataNodeListBegin");
		log.debug("获取客户端dataNode列表...");
		List<Node> nodes = new ArrayList<Node>();
		List<Node> masterNodes = new ArrayList<Node>();
		CapabilityDebugHelper.markCurrTime("getDataNodeList-try");
		try {
            // ==== 这里重新构建 dataNodeInfo ====//
            List<PushDataNodeInfo> infoList = nodesInfoToBean();
            if (infoList != null) {
                for (PushDataNodeInfo nodeInfo : infoList) {
                    Node node = new Node();
                    node.setName(nodeInfo.getNodeName());
                    String[] addrArr = nodeInfo.getAddr().split(":");
                    node.setIp(addrArr[0]);
                    node.setFtpServPort(Integer.parseInt(addrArr[1]));
                    node.setCmdPort(NullDefTool.defNull(nodeInfo.getApiCmdPort(), 0));
                    // A null sysName accepts every node; otherwise only nodes whose sysName
                    // matches exactly are kept.
                    if (sysName != null && !sysName.equals(nodeInfo.getSysName())) {
                        continue;
                    }
                    String ms = nodeInfo.getMs();
                    // Nodes whose ms is exactly "m" are masters; every other value, including
                    // null, counts as an ordinary node.
                    if ("m".equals(ms)) {
                        masterNodes.add(node);
                    } else {
                        nodes.add(node);
                    }
                }
            }
		}
		catch(Exception e){
			log.error("获取客户端dataNode列表err",e);
		}
		CapabilityDebugHelper.markCurrTime("getDataNodeList-try2");

		// ====== 主节点在前,其余节点随机排序 ========//
		List<Node> randomNodes = new ArrayList<Node>();

		if (masterNodes.size() > 0) {
			randomNodes.addAll(masterNodes);
		}
		// A shuffle done by picking a random index and removing it: with 3 ordinary nodes the
		// picks draw from 3, then 2, then 1, while masters keep their original order at the front.
		while (nodes.size() > 0) {
			int index = RandomUtils.nextInt(0, nodes.size());
			randomNodes.add(nodes.get(index));
			nodes.remove(index);
		}
		CapabilityDebugHelper.markCurrTime("getDataNodeListEnd");
		return randomNodes;
	}

	public List<Node> fetchDataNodeList(String sysName) throws FtpException {
		List<Node> dataNodeList = getDataNodeList(sysName);
		// Tries in order: the cached list, then one forced update from the server if
		// doneUpdateConfig is false, then FTSE3011.
		if (dataNodeList.size() > 0) {
			return dataNodeList;
		}
		// ==== 第二步 主动更新配置 ====//
		if (!doneUpdateConfig) {
			// The boolean result is ignored; the re-read below decides whether the update helped.
			ClientHelper.forceUpdateConf(this, new ArrayList<>(), false);
			// ====== 第三步 重新获取 =====//
			dataNodeList = getDataNodeList(sysName);
			if (dataNodeList.size() > 0) {
				return dataNodeList;
			}
		}
		throw new FtpException("FTSE3011");
	}

	@SuppressWarnings("unused")
	private List<Node> fetchDataNodeList0(String sysName) {
		CapabilityDebugHelper.markCurrTime("fetchDataNodeListBegin");
		log.debug("获取客户端dataNode列表...");
		List<Node> nodes = new ArrayList<Node>();
		List<Node> masterNodes = new ArrayList<Node>();
		List<Node> tmpAllDataNodes = new ArrayList<Node>();
		CapabilityDebugHelper.markCurrTime("fetchDataNodeList-try");
		try {
			List<PushDataNodeInfo> infoList = nodesInfoToBean();
			if (infoList != null) {
				for (PushDataNodeInfo nodeInfo : infoList) {
					Node node = new Node();
					node.setName(nodeInfo.getNodeName());
					String[] addrArr = nodeInfo.getAddr().split(":");
					node.setIp(addrArr[0]);
					node.setFtpServPort(Integer.parseInt(addrArr[1]));
					node.setCmdPort(NullDefTool.defNull(nodeInfo.getApiCmdPort(), 0));
					tmpAllDataNodes.add(node);
					if (sysName != null && !sysName.equals(nodeInfo.getSysName())) {
						continue;
					}
					String ms = nodeInfo.getMs();
					if ("m".equals(ms)) {
						masterNodes.add(node);
					} else {
						nodes.add(node);
					}
				}
			}
		} catch (Exception e) {
			log.error("获取客户端dataNode列表err", e);
		}
		CapabilityDebugHelper.markCurrTime("fetchDataNodeList-try2");
		if (defDataNodes == null) {
			defDataNodes = new ArrayList<Node>();
			// ====== 注意: 把配置文件默认的节点也添加 ====//
			String[] connArr = serversConnect.split(",");
			for (int i = 0; i < connArr.length; i++) {
				String[] arr = connArr[i].split(":");
				Node node = new Node();
				node.setName("DefCli" + i);
				node.setIp(arr[0]);
				node.setFtpServPort(Integer.parseInt(arr[1]));
				defDataNodes.add(node);
			}
		}
		boolean ifNodesEmpty = nodes.size() == 0;
		tmpAllDataNodes.addAll(defDataNodes);
		if (ifNodesEmpty) {
			nodes.addAll(defDataNodes);
		}

		List<Node> _allDataNodes = allDataNodes;
		allDataNodes = tmpAllDataNodes;
		_allDataNodes.clear();
		List<Node> randomNodes = new ArrayList<Node>();

		if (masterNodes.size() > 0) {
			randomNodes.addAll(masterNodes);
		}
		while (nodes.size() > 0) {
			int index = RandomUtils.nextInt(0, nodes.size());
			randomNodes.add(nodes.get(index));
			nodes.remove(index);
		}
		CapabilityDebugHelper.markCurrTime("fetchDataNodeListEnd");
		return randomNodes;
	}

	public String getNodelistVersion2() {
		// Null and "0" are returned as they are.
		if (nodelistVersion == null || nodelistVersion.equals("0")) {
			return nodelistVersion;
		}
		// A node JSON that is missing or shorter than 5 characters after trimming resets the
		// version to "0" and stores it in the field. For example, version "12" with nodesInfo "[]"
		// returns "0".
		if (nodesInfo == null || nodesInfo.trim().length() < 5) {
			nodelistVersion = "0";
		}
		return nodelistVersion;
	}

	private List<PushDataNodeInfo> fromJson2NodeInfos(String nodesStr) {
		List<PushDataNodeInfo> infoList = new ArrayList<PushDataNodeInfo>();
		JsonArray jsonArray = GsonUtil.toJsonArray(nodesStr);
		for (JsonElement element : jsonArray) {
			JsonObject jsonObject = element.getAsJsonObject();
			String nodeName = GsonUtil.getAsStringByNullSafe(jsonObject, "nodeName");
			String addr = GsonUtil.getAsStringByNullSafe(jsonObject, "addr");
			String sysName = GsonUtil.getAsStringByNullSafe(jsonObject, "sysName");
			String ms = GsonUtil.getAsStringByNullSafe(jsonObject, "ms");
			// Only four keys are read, and the API command port is passed as null, so the callers'
			// defNull gives these nodes a cmdPort of 0.
			PushDataNodeInfo nodeInfo = new PushDataNodeInfo(nodeName, addr, sysName, ms, null);
			infoList.add(nodeInfo);
		}
		return infoList;
	}

	public List<NodeInfo> updateAndGetNodeInfos(String sysname) throws FtpException, IOException {
		sysname = findTrueSysname(sysname);
		List<NodeInfo> nodeInfoList = new ArrayList<NodeInfo>();
		boolean updateSucc = false;
		if (updateSucc) {
			this.init();
		}
		// Filters the cached list the same way getNodeInfos does, after resolving an alias through
		// vsysMap.
		if (lastInitedNodelist != null) {
			for (PushDataNodeInfo info : lastInitedNodelist) {
				if (StringUtils.equals(sysname, info.getSysName())) {
					nodeInfoList.add(convert(info));
				}
			}
		}
		return nodeInfoList;
	}

	public List<NodeInfo> getNodeInfos(String sysname) throws FtpException {
		sysname = findTrueSysname(sysname);
		List<NodeInfo> nodeInfoList = new ArrayList<NodeInfo>();
		// lastInitedNodelist is filled only once nodesInfoToBean has run, through parseConf or
		// getDataNodeList; before that the result is empty. StringUtils.equals also matches a null
		// sysname against entries with a null sysName.
		if (lastInitedNodelist != null) {
			for (PushDataNodeInfo info : lastInitedNodelist) {
				if (StringUtils.equals(sysname, info.getSysName())) {
					nodeInfoList.add(convert(info));
				}
			}
		}
		return nodeInfoList;
	}

	private String findTrueSysname(String sysname) {
		// A name with no entry in vsysmap is used as it is, so unmapped systems still match
		// directly.
		String trueSysname = vsysMap.get(sysname);
		if (trueSysname != null) {
			return trueSysname;
		}
		return sysname;
	}

	private NodeInfo convert(PushDataNodeInfo pushDataNodeInfo) {
		NodeInfo nodeInfo = new NodeInfo();
		nodeInfo.setName(pushDataNodeInfo.getNodeName());
		// Expects addr as "host:port"; an address without a port makes the index lookup throw.
		String[] ipPortArr = pushDataNodeInfo.getAddr().split(":");
		nodeInfo.setIp(ipPortArr[0]);
		nodeInfo.setPort(Integer.parseInt(ipPortArr[1]));
		nodeInfo.setSysname(pushDataNodeInfo.getSysName());
		return nodeInfo;
	}

	private void parseVsysmapJson(String vsysmapJson) {
		// The current map object is emptied first, so a map obtained earlier through getVsysMap is
		// cleared even when the new JSON is absent.
		vsysMap.clear();
		if (vsysmapJson != null && vsysmapJson.length() != 0) {
			Map<String, String> map = GsonUtil.fromJson(vsysmapJson, new TypeToken<Map<String, String>>() {
			});
			if (map != null) {
				// The parsed map replaces the field, so later lookups use the new object and the
				// old one stays empty.
				vsysMap = map;
			}
		}
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getApiCmdPort() {
		return apiCmdPort;
	}

	public void setApiCmdPort(int apiCmdPort) {
		this.apiCmdPort = apiCmdPort;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getPasswdMd5() {
		return passwdMd5;
	}

	public void setPasswdMd5(String passwdMd5) {
		this.passwdMd5 = passwdMd5;
	}

	public boolean isUsedTargetNode() {
		return usedTargetNode;
	}

	public void setUsedTargetNode(boolean usedTargetNode) {
		this.usedTargetNode = usedTargetNode;
	}

	/**
	 * Returns the live list; the next parseConf clears it in place once a new list has been
	 * swapped in.
	 */
	public List<Node> getAllDataNodes() {
		return allDataNodes;
	}

	public void setAllDataNodes(List<Node> allDataNodes) {
		this.allDataNodes = allDataNodes;
	}

	public boolean isDoneUpdateNodeInfoByOther() {
		return doneUpdateNodeInfoByOther;
	}

	public void setDoneUpdateNodeInfoByOther(boolean doneUpdateNodeInfoByOther) {
		this.doneUpdateNodeInfoByOther = doneUpdateNodeInfoByOther;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getNodesInfo() {
		return nodesInfo;
	}

	public void setNodesInfo(String nodesInfo) {
		this.nodesInfo = nodesInfo;
	}

	public String getNodelistVersion() {
		return nodelistVersion;
	}

	public void setNodelistVersion(String nodelistVersion) {
		this.nodelistVersion = nodelistVersion;
	}

	/**
	 * Returns the live map, which the next parseVsysmapJson empties.
	 */
	public Map<String, String> getVsysMap() {
		return vsysMap;
	}

	public boolean isUpdatedConfig() {
		return updatedConfig;
	}

	public void setUpdatedConfig(boolean updatedConfig) {
		this.updatedConfig = updatedConfig;
	}

	public boolean isDoneUpdateConfig() {
		return doneUpdateConfig;
	}

	public void setDoneUpdateConfig(boolean doneUpdateConfig) {
		this.doneUpdateConfig = doneUpdateConfig;
	}

	public boolean isByApi() {
		return byApi;
	}

	public void setByApi(boolean byApi) {
		this.byApi = byApi;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	/**
	 * Milliseconds once the file is loaded, in the range 1000 to 60000.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Stored as given, with no clamping or conversion to milliseconds.
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}

	public void setAccessKeySecret(String accessKeySecret) {
		this.accessKeySecret = accessKeySecret;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

}
