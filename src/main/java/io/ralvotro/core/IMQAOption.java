/*
 * Plain settings for the agent with no logic beyond isSetCrashServerUrl. CoreContext holds one
 * instance, and IMQAServiceOption.initOption fills in the crash server URL from preferences when
 * it is missing. Both limit lists start empty rather than null, so their getters return a usable
 * list until a setter replaces it. Each setter stores the value it is given: a list passed in is
 * kept as the same object, so later changes by the caller show through. endDate stays null and the
 * booleans stay false until they are set.
 */
package io.ralvotro.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What an app chooses for the agent: where and how reports go, and when the agent stays off.
 */
public class IMQAOption {

    private String projectKey;
    private boolean printLog;
    /**
     * Starts empty, not null; setOSVersionLimitList keeps the caller's list object itself.
     */
    private List<Integer> osVersionLimitList = new ArrayList<>();
    private List<String> appVersionLimitList = new ArrayList<>();
    private Date endDate;
    private boolean buildType;
    private boolean anrOn;
    private boolean crashDirectUploadFlag;
    /**
     * Null until set, or until initOption copies in the value saved under "server_url".
     */
    private String crashServerUrl;

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public boolean getPrintLog() {
        return printLog;
    }

    public void setPrintLog(boolean printLog) {
        this.printLog = printLog;
    }

    public List<Integer> getOSVersionLimitList() {
        return osVersionLimitList;
    }

    public void setOSVersionLimitList(List<Integer> osVersionLimitList) {
        this.osVersionLimitList = osVersionLimitList;
    }

    public List<String> getAppVersionLimitList() {
        return appVersionLimitList;
    }

    public void setAppVersionLimitList(List<String> appVersionLimitList) {
        this.appVersionLimitList = appVersionLimitList;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean getBuildType() {
        return buildType;
    }

    public void setBuildType(boolean buildType) {
        this.buildType = buildType;
    }

    public boolean getAnrOn() {
        return anrOn;
    }

    public void setAnrOn(boolean anrOn) {
        this.anrOn = anrOn;
    }

    public boolean getCrashDirectUploadFlag() {
        return crashDirectUploadFlag;
    }

    public void setCrashDirectUploadFlag(boolean crashDirectUploadFlag) {
        this.crashDirectUploadFlag = crashDirectUploadFlag;
    }

    /**
     * True only for a non-null, non-empty string, so even a string of spaces counts as set;
     * initOption uses this to decide whether to fill the URL from preferences.
     */
    public boolean isSetCrashServerUrl() {
        return crashServerUrl != null && !crashServerUrl.isEmpty();
    }

    public String getCrashServerUrl() {
        return crashServerUrl;
    }

    public void setCrashServerUrl(String crashServerUrl) {
        this.crashServerUrl = crashServerUrl;
    }
}
