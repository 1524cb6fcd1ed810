package com.evvivex.license.pojo;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 许可证信息类
 */
public class License {
    private String company = "";
    private String project = "";
    /**
     * Has no default and stays null until set, unlike company and project, which start as empty
     * strings.
     */
    private ServerEnv serverEnv;
    /**
     * Null until set.
     */
    private Date expiryDate = null;
    /**
     * As sets, these drop duplicates. addIpAddress and addMacAddress return false for a value
     * already present.
     */
    private Set<String> ipAddress = new HashSet<String>();
    private Set<String> macAddress = new HashSet<String>();

    public enum ServerEnv {
        /** 产品环境 */
        PRODUCT,
        /** 用户验收测试环境 */
        UAT,
        /** 系统集成测试环境 */
        SIT,
        /** 所有环境 */
        ALL
    }

    /**
     * @return {@link #company}
     */
    public String getCompany() {
        return company;
    }

    /**
     * @param company {@link #company}
     */
    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * @return {@link #expiryDate}
     */
    public Date getExpiryDate() {
        return expiryDate;
    }

    /**
     * @param expiryDate {@link #expiryDate}
     */
    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * @return {@link #ipAddress}
     */
    public Set<String> getIpAddress() {
        // Returns the live set, so changes made by the caller change this license.
        return ipAddress;
    }

    /**
     * @param ipAddress {@link #ipAddress}
     */
    public boolean addIpAddress(String ipAddress) {
        return this.ipAddress.add(ipAddress);
    }

    /**
     * @return {@link #macAddress}
     */
    public Set<String> getMacAddress() {
        // Returns the live set, so changes made by the caller change this license.
        return macAddress;
    }

    /**
     * @param macAddress {@link #macAddress}
     */
    public boolean addMacAddress(String macAddress) {
        return this.macAddress.add(macAddress);
    }

    /**
     * @return {@link #project}
     */
    public String getProject() {
        return project;
    }

    /**
     * @param project {@link #project}
     */
    public void setProject(String project) {
        this.project = project;
    }

    /**
     * @return serverEnv
     */
    public ServerEnv getServerEnv() {
        return serverEnv;
    }

    /**
     * @param serverEnv serverEnv
     */
    public void setServerEnv(ServerEnv serverEnv) {

        this.serverEnv = serverEnv;
    }

}
