/*
 * Carries one chat profile's settings as a serializable bean. Every field is public and has a
 * getter and setter that read or write it directly, with no validation, conversion or defaults.
 * Until a setter runs, each field holds the Java default: strings and queues are null, projectId
 * and numberOfAgents are 0, and every flag is false. Callers can use either the fields or the
 * accessors, since both touch the same storage.
 */
package com.milatro.messaging;

import java.io.Serializable;
import java.util.List;

public class ChatProfile implements Serializable {
    public String id;
    public String portalId;
    public int projectId;
    public String language;
    public String background;
    public boolean autoCreateTicket;
    public String popupAnswerUrl;
    public int numberOfAgents;
    public String logoUrl;
    public boolean enabledBusinessHour;
    /**
     * businessHourId and businessHour are two separate strings; setting one leaves the other and
     * enabledBusinessHour untouched.
     */
    public String businessHourId;
    public String businessHour;
    /**
     * The list is kept by reference: setQueues stores the caller's list and getQueues returns that
     * same instance. Adding or removing Queue entries through either side changes the profile, and
     * a profile never given a list returns null.
     */
    public List<Queue> queues;
    public boolean facebookAsLivechat;
    public boolean zaloAsLivechat;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPortalId() {
        return portalId;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public boolean isAutoCreateTicket() {
        return autoCreateTicket;
    }

    public void setAutoCreateTicket(boolean autoCreateTicket) {
        this.autoCreateTicket = autoCreateTicket;
    }

    public String getPopupAnswerUrl() {
        return popupAnswerUrl;
    }

    public void setPopupAnswerUrl(String popupAnswerUrl) {
        this.popupAnswerUrl = popupAnswerUrl;
    }

    public int getNumberOfAgents() {
        return numberOfAgents;
    }

    /**
     * Takes any int, including zero or negatives; nothing here checks the count.
     */
    public void setNumberOfAgents(int numberOfAgents) {
        this.numberOfAgents = numberOfAgents;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public boolean isEnabledBusinessHour() {
        return enabledBusinessHour;
    }

    public void setEnabledBusinessHour(boolean enabledBusinessHour) {
        this.enabledBusinessHour = enabledBusinessHour;
    }

    public String getBusinessHourId() {
        return businessHourId;
    }

    public void setBusinessHourId(String businessHourId) {
        this.businessHourId = businessHourId;
    }

    public String getBusinessHour() {
        return businessHour;
    }

    public void setBusinessHour(String businessHour) {
        this.businessHour = businessHour;
    }

    public List<Queue> getQueues() {
        return queues;
    }

    public void setQueues(List<Queue> queues) {
        this.queues = queues;
    }

    public boolean isFacebookAsLivechat() {
        return facebookAsLivechat;
    }

    public void setFacebookAsLivechat(boolean facebookAsLivechat) {
        this.facebookAsLivechat = facebookAsLivechat;
    }

    public boolean isZaloAsLivechat() {
        return zaloAsLivechat;
    }

    public void setZaloAsLivechat(boolean zaloAsLivechat) {
        this.zaloAsLivechat = zaloAsLivechat;
    }
}
