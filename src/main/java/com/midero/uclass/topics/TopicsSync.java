/*
 * Synchronizes the local error-topic book with a per-user remote store, one subject at a time, by
 * comparing local and remote version lists. topicsSync takes a shared lock and calls
 * syncErrorTopics. It clears both temp directories, reads both version.json files, and for each
 * subject chooses to upload, skip, download or merge, recording the result in a temp copy of
 * version.json. After the loop, merged subjects are unpacked back into the local book, and the
 * temp version file is uploaded and copied over the local one. Server connection details are
 * fetched once per user id and kept in a static map.
 */
package com.midero.uclass.topics;

import android.content.Context;
import android.util.Log;

import com.midero.uclass.UclassConfig;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.network.NetworkService;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.ServerInfo;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicsSync {

    private Context mContext;
    private ErrorTopicsHandler topicHandler;
    /**
     * Server info keyed by user id, static so it outlives instances; an entry is added only when
     * the server response holds a non-empty result array.
     */
    private static Map<String, ServerInfo> topicServer = new HashMap<String, ServerInfo>();
    private ObjectWriter ow;
    /**
     * Static, and every constructor replaces it, so getTopicsServerInfo uses the service built for
     * the most recent instance's context.
     */
    public static NetworkService httpUtil;

    public TopicsSync(Context context) {
        this.mContext = context;
        httpUtil = new NetworkService(mContext);
        topicHandler = new ErrorTopicsHandler(mContext);
        // Pretty-printing writer reused by updateTopicInfo when it rewrites info.json.
        ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
    }

    public void topicsSync(SyncCallback callback) {
        // Serializes syncs that lock this shared flag; every run reads and writes the same temp
        // directories.
        synchronized (UclassConfig.homeworkSynchronizedFlag) {
            /**
             * 同步本地错题
             */
            syncErrorTopics(callback);
        }
    }

    /**
     * 同步错题本
     * 
     * @param callback
     */
    private void syncErrorTopics(SyncCallback callback) {
        // Starts from empty temp directories so leftovers from an earlier run can't be mistaken
        // for this run's downloads or merges.
        clearTmpDir();
        File localVersion = new File(LocalFileUtils.ERROR_TOPICS_PATH + "/version.json");
        String tmpVersion = ErrorTopicsHandler.LOCAL_TMP_DIR + "/version.json";

        try {

            TopicFtpUtil.connectToServer(getServerInfo());
            TopicFtpUtil.createRemoteDir(getServerInfo().downloadUrl);
            String versionFileName = "version.json";
            VersionList localVersionList = topicHandler.loadVersionListInfo(localVersion);

            // All version changes go into this temp copy; the real version.json is overwritten
            // only at the end of a successful branch, so an exception leaves it unchanged.
            copyFile(localVersion.getAbsolutePath(), tmpVersion);
            if (serverHasFile(versionFileName)) {
                String remoteVersionFile = ErrorTopicsHandler.REMOTE_TMP_DIR
                        + "/version.json";
                TopicFtpUtil.downLoadFile(
                        getServerInfo(),
                        remoteVersionFile);
                VersionList remoteVersion = topicHandler.loadVersionListInfo(new File(
                        remoteVersionFile));
                // 保存本地的版本数目
                Map<String, SyncVersion> localVersionMap = new HashMap<String, SyncVersion>();
                loadLocalVersionListToMap(localVersionMap, localVersionList);

                List<String> updateSubject = new ArrayList<String>();
                for (SubjectVersion sVer : remoteVersion.version) {
                    SyncVersion remoteSyncVersion = sVer.getSyncVersion();
                    String subjectId = sVer.getSubjectId();
                    SyncVersion localSyncVersion = localVersionMap.get(subjectId);
                    // Subjects listed only on the server are skipped, so nothing new is created
                    // locally for them.
                    if (localSyncVersion == null) {
                        continue;
                    }
                    // Example cases: remote base 3 with local base 3 and 2 updates uploads local
                    // files and records base -1, count 0. Remote 3 with local 3 and 0 updates
                    // skips. Remote 2 with local 0 and 0 updates downloads and records base 2.
                    // Remote 4 with local 3 and 1 update falls to the merge and records 5.
                    if (remoteSyncVersion.getBaseVersionNum() <= localSyncVersion
                            .getBaseVersionNum() && localSyncVersion.getUpdateNum() > 0) {

                        updateLocalFileToServer(subjectId);
                        topicHandler.updateVersionInfo(subjectId, -1, 0, new File(tmpVersion));

                    } else if (remoteSyncVersion.getBaseVersionNum() == localSyncVersion
                            .getBaseVersionNum() && localSyncVersion.getUpdateNum() == 0) {

                        continue;
                    } else if (remoteSyncVersion.getBaseVersionNum() > 0
                            && localSyncVersion.getBaseVersionNum() == 0 && localSyncVersion.getUpdateNum() == 0) {

                        copyServerTopicToLocal(subjectId);
                        topicHandler.updateVersionInfo(
                                subjectId,
                                remoteSyncVersion.getBaseVersionNum(), 0, new File(
                                        tmpVersion));
                    } else {
                        // 合并服务的题目和自己本地的题目
                        mergeAndUpdateTopicsToServer(subjectId);
                        topicHandler.updateVersionInfo(
                                subjectId,
                                remoteSyncVersion.getBaseVersionNum() + 1, 0, new File(
                                        tmpVersion));

                        // Remembered so that, after every subject is handled, the merged copy can
                        // replace the local subject folder.
                        updateSubject.add(subjectId);
                    }

                }

                if (updateSubject.size() > 0) {
                    for (String subjectId : updateSubject) {
                        String subjectPath = ErrorTopicsHandler.subjectErrorPath.get(subjectId);
                        String subjectName = ErrorTopicsHandler.subjectNameMap.get(subjectId);
                        // The local subject folder is deleted first and refilled only if the
                        // merged zip left by mergeAndUpdateTopicsToServer exists.
                        LocalFileUtils.deleteFiles(new File(subjectPath));
                        String localTmpZipFile = ErrorTopicsHandler.LOCAL_TMP_DIR + "/" + subjectName
                                + ".zip";
                        if (new File(localTmpZipFile).exists()) {
                            LocalFileUtils
                                    .unzipFile(localTmpZipFile, LocalFileUtils.ERROR_TOPICS_PATH
                                            + "/" + subjectName);
                        }
                        
                    }
                }

                // 上传及时更新
                TopicFtpUtil.uploadFile(getServerInfo(), tmpVersion);
                // This temp info.json exists only if at least one merge ran; it carries the merged
                // topic counts.
                String localTempInfo = ErrorTopicsHandler.LOCAL_TMP_DIR + "/info.json";
                if (new File(localTempInfo).exists()) {
                    this.copyFile(ErrorTopicsHandler.LOCAL_TMP_DIR + "/info.json",
                            LocalFileUtils.ERROR_TOPICS_PATH + "/info.json");
                }
                // 更新本地版本信息
                copyFile(tmpVersion, localVersion.getAbsolutePath());
            } else {
                // With no remote version file, every local subject that has pending updates is
                // uploaded whole, and its version is recorded with base -1 and count 0.
                if (localVersionList != null) {
                    for (SubjectVersion sv : localVersionList.version) {
                        if (sv != null && sv.getSyncVersion().getUpdateNum() > 0) {
                            updateLocalFileToServer(sv.getSubjectId());
                            topicHandler.updateVersionInfo(sv.getSubjectId(), -1, 0, new File(
                                    tmpVersion));
                        }
                    }

                }
                TopicFtpUtil.uploadFile(getServerInfo(), tmpVersion);
                // 更新本地版本信息
                copyFile(tmpVersion, localVersion.getAbsolutePath());
            }
        } catch (Exception e) {
            // Failures are swallowed and logged only in debug builds; because the temp version
            // file wasn't copied back, local version info stays as it was.
            if (UclassUtils.IS_DEBUG) {
                Log.e("TopicsSync", "sync topic failed: " + e);
            }
        } finally {
            // Runs on every path, so the connection is dropped and temp files are removed even
            // after an exception.
            TopicFtpUtil.disconnectFtpServer();
            // 清除临时文件
            clearTmpDir();
        }
    }

    /**
     * Downloads the subject's zip into REMOTE_TMP_DIR, unpacks it into a folder named after the
     * subject, deletes the zip, then passes that folder and its topics.json text to
     * appendNewErrorTopics.
     */
    private void copyServerTopicToLocal(String subjectId) throws Exception {
        String subjectPath = ErrorTopicsHandler.subjectErrorPath.get(subjectId);
        String subjectName = ErrorTopicsHandler.subjectNameMap.get(subjectId);
        String remoteTopicPath = ErrorTopicsHandler.REMOTE_TMP_DIR + "/" + subjectName;

        String remoteTmpZipFile = ErrorTopicsHandler.REMOTE_TMP_DIR + "/" + subjectName + ".zip";
        TopicFtpUtil.downLoadFile(
                getServerInfo(), remoteTmpZipFile);
        File remoteZipFile = new File(remoteTmpZipFile);
        if (remoteZipFile.exists()) {
            LocalFileUtils.unzipFile(remoteTmpZipFile, remoteTopicPath);
            remoteZipFile.delete();
        }
        String remoteTopicJson = topicHandler.getErrorTopicsFromFile(new File(remoteTopicPath
                + "/data/topics.json"));
        topicHandler.appendNewErrorTopics(subjectId, remoteTopicPath, remoteTopicJson);
    }

    /**
     * 合并本地题目和服务器题目 ，对于相同ID的题目以服务器为主，但会覆盖本地的（错题次数等） 处理该科目的错题
     * 
     * @param subjectId
     * @throws Exception
     */
    public void mergeAndUpdateTopicsToServer(String subjectId) throws Exception {
        String sourceDir = ErrorTopicsHandler.subjectErrorPath.get(subjectId);
        String subjectName = ErrorTopicsHandler.subjectNameMap.get(subjectId);
        String localTmpZipFile = ErrorTopicsHandler.LOCAL_TMP_DIR + "/" + subjectName + ".zip";
        // Zipping and then unzipping gives a working copy of the local subject in LOCAL_TMP_DIR,
        // so the merge never touches the real folder.
        LocalFileUtils.zipFile(sourceDir, localTmpZipFile);
        // 解压本地错题本
        LocalFileUtils.unzipFile(localTmpZipFile, ErrorTopicsHandler.LOCAL_TMP_DIR + "/"
                + subjectName);
        File localZipFile = new File(localTmpZipFile);
        if (localZipFile.exists()) {
            // The zip is removed so that the later re-zip at the same path holds only merged
            // content.
            localZipFile.delete();
        }

        // 将错题库info.json拷贝至临时文件夹 (once a sync, so the counts of subjects merged before stay)
        File infoFile = new File(LocalFileUtils.ERROR_TOPICS_PATH + "/info.json");
        String localTempInfo = ErrorTopicsHandler.LOCAL_TMP_DIR + "/info.json";
        if (!new File(localTempInfo).exists()) {
            this.copyFile(infoFile.getAbsolutePath(), localTempInfo);
        }

        String remoteTmpZipFile = ErrorTopicsHandler.REMOTE_TMP_DIR + "/" + subjectName + ".zip";
        TopicFtpUtil.downLoadFile(
                getServerInfo(), remoteTmpZipFile);
        File remoteZipFile = new File(remoteTmpZipFile);
        if (remoteZipFile.exists()) {
            LocalFileUtils.unzipFile(remoteTmpZipFile, ErrorTopicsHandler.REMOTE_TMP_DIR + "/"
                    + subjectName);
            remoteZipFile.delete();
        }

        String remoteTopicPath = ErrorTopicsHandler.REMOTE_TMP_DIR + "/" + subjectName;
        String localTmpTopicPath = ErrorTopicsHandler.LOCAL_TMP_DIR + "/" + subjectName;
        String remoteTopicJson = topicHandler.getErrorTopicsFromFile(new File(remoteTopicPath
                + "/data/topics.json"));

        // Remote topics are parsed into an array, while local topics stay as text.
        // mergeToOldTopics writes the merged result into the working copy's topics.json and
        // returns the topic count.
        JSONArray remoteTopicArray = new JSONArray(remoteTopicJson);
        File localTopicJsonFile = new File(localTmpTopicPath + "/data/topics.json");
        String localTopics = topicHandler.getErrorTopicsFromFile(localTopicJsonFile);
        int topicsCount = topicHandler.mergeToOldTopics(remoteTopicArray,
                localTopics,
                remoteTopicPath, localTmpTopicPath, localTopicJsonFile);
        // 压缩合并后的错题并上传至服务器
        LocalFileUtils.zipFile(localTmpTopicPath, localTmpZipFile);
        File newLocalZipFile = new File(localTmpZipFile);
        if (newLocalZipFile.exists()) {
            TopicFtpUtil.uploadFile(getServerInfo(),
                    newLocalZipFile.getAbsolutePath());
        }
        // 更新Info.json信息
        updateTopicInfo(subjectId, topicsCount, localTempInfo);
    }

    /**
     * 更改InfoJson文件中的该科目的题目数
     * 
     * @param subjectId
     * @param topicsCount 该科目的题目数
     * @param localTempInfo infoJson文件路径
     */
    private void updateTopicInfo(String subjectId, int topicsCount, String localTempInfo) {
        // Reads info.json as ErrorInfo, sets errorCount on every subject entry whose id matches,
        // and writes the object back to the same path. Exceptions are only printed in debug
        // builds.
        FileOutputStream fileOut = null;
        FileInputStream fileInput = null;
        try {
            ErrorInfo vInfo = null;
            fileInput = new FileInputStream(localTempInfo);
            ObjectMapper objMap = new ObjectMapper();
            vInfo = objMap.readValue(fileInput, ErrorInfo.class);
            // Opened only after readValue has consumed the file, because input and output share
            // the same path.
            fileOut = new FileOutputStream(localTempInfo);
            if (vInfo == null)
                return;
            // Every entry with a matching id is updated, duplicates included; with no match, the
            // file is rewritten with unchanged counts.
            for (int i = 0; i < vInfo.subjects.size(); i++) {
                String id = vInfo.subjects.get(i).getId();
                if (subjectId.equals(id)) {
                    vInfo.subjects.get(i).setErrorCount(topicsCount);
                }
            }
            if (fileOut != null)
                ow.writeValue(fileOut, vInfo);
        } catch (Exception e) {
            if (UclassUtils.IS_DEBUG)
                e.printStackTrace();
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * If a subject id repeats, the later entry's SyncVersion replaces the earlier one.
     */
    private void loadLocalVersionListToMap(Map<String, SyncVersion> localVersionMap,
            VersionList localVersionList) {
        for (SubjectVersion sv : localVersionList.version) {
            localVersionMap.put(sv.getSubjectId(), sv.getSyncVersion());
        }
    }

    private void clearTmpDir() {
        LocalFileUtils.deleteFiles(new File(ErrorTopicsHandler.LOCAL_TMP_DIR));
        LocalFileUtils.deleteFiles(new File(ErrorTopicsHandler.REMOTE_TMP_DIR));
        // Recreates the temp directories after deletion, because later downloads and zips write
        // into them.
        topicHandler.createTempDir();
    }

    /**
     * Uploads the whole local subject folder as one zip named after the subject; nothing is
     * uploaded if zipping produced no file.
     */
    private void updateLocalFileToServer(String subjectId) throws Exception {
        String sourceDir = ErrorTopicsHandler.subjectErrorPath.get(subjectId);
        String subjectName = ErrorTopicsHandler.subjectNameMap.get(subjectId);
        String desZipFile = ErrorTopicsHandler.LOCAL_TMP_DIR + "/" + subjectName + ".zip";
        LocalFileUtils.zipFile(sourceDir, desZipFile);
        File desFile = new File(desZipFile);
        if (desFile.exists()) {
            TopicFtpUtil.uploadFile(getServerInfo(),
                    desZipFile);
        }
    }

    /**
     * Overwrites the destination with the source's bytes; an IOException propagates to the caller,
     * which aborts the sync.
     */
    private void copyFile(String sourceFile, String desFile) throws IOException {
        InputStream inStream = new FileInputStream(new File(sourceFile));
        OutputStream outStream = new FileOutputStream(new File(desFile));
        IOUtils.copy(inStream, outStream);
        if (inStream != null) {
            inStream.close();
        }
        if (outStream != null) {
            outStream.close();
        }
    }
    
    /**
     * Asks the volume_Upload service with the stored user and org ids. A failed request leaves the
     * result null, and that is handed straight to the parser.
     */
    private ServerInfo getTopicsServerInfo() {
        Map<Object, Object> paramMap = new HashMap<Object, Object>();
        PrefereStore ps = new PrefereStore(mContext);
        paramMap.put("userID", ps.getUserId());
        paramMap.put("orgID", ps.getOrgId());
        String resultInfo = null;
        try {
            resultInfo = httpUtil.communicateToServer("volume_Upload", paramMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserJsonToServerInfo(resultInfo);
    }

    /**
     * Expects body, content and result each stored as a JSON string inside its parent, and uses
     * only the first result element. When parsing fails, the returned ServerInfo keeps only the
     * fields set before the failure and isn't cached.
     */
    private ServerInfo paserJsonToServerInfo(String json) {
        ServerInfo server = new ServerInfo();
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject body = new JSONObject(jsonObj.getString("body"));
            JSONObject content = new JSONObject(body.getString("content"));
            JSONArray jsonArr = new JSONArray(content.getString("result"));
            if (jsonArr != null && jsonArr.length() > 0) {
                JSONObject obj = jsonArr.getJSONObject(0);
                server.ftpHost = obj.getString("ftpHost");
                server.ftpUser = obj.getString("ftpUser");
                server.ftpPWD = obj.getString("ftpPWD");
                server.serverPort = obj.getInt("ftpPort");
                server.downloadUrl = obj.getString("relativeURL");
                topicServer.put(new PrefereStore(mContext).getUserId(), server);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return server;
    }    
    
    /**
     * On a cache miss, each call makes a fresh server request; syncErrorTopics calls this many
     * times, so a response that never gets cached is requested again every time.
     */
    private ServerInfo getServerInfo(){
        ServerInfo  sf;
        String userId = new PrefereStore(mContext).getUserId();
        if(topicServer.containsKey(userId)){
            sf = topicServer.get(userId);
            
        }else{
            sf = getTopicsServerInfo();
        }
        return sf;
    }
    
    /**
     * Asks TopicFtpUtil whether the named file exists, using the current user's server info.
     */
    private boolean serverHasFile(String fileName){
        return TopicFtpUtil.fileExist(
                getServerInfo(), fileName);
    }

}
