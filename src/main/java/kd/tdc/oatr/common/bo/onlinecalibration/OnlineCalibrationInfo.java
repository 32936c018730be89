/*
 * Gathers the state of one calibration session into a single mutable object: session id and menu,
 * behaviour switches, the calibrated person list, the talent map, the talent-pool and echelon
 * recommendations, the unplaced tip and count, and the ratio board. It nests CalibratePerson,
 * TalentMapInfo, RecommendTalentPoolInfo, RecommendEchelonInfo, ShowCustomIcon and
 * CalibrateBoardInfo, each held by reference as set. The constructor fills nothing, so every
 * object field starts null, every boolean starts false and the count starts at 0.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.util.List;

/**
 * Everything the online calibration control needs to draw the calibration page.
 */
public class OnlineCalibrationInfo {

    private String calibrateSessionId;
    private String menu;
    /**
     * Because the booleans default to false, a freshly built instance asks for no reason, shows no
     * popup, and has every recommendation and meeting feature off.
     */
    private boolean requireReason;
    private boolean showPopup;
    /**
     * This field has the same name as the boolean in ShowCustomIcon, but here it is a list of
     * per-block settings. Null and an empty list are different states, and a consumer must handle
     * both.
     */
    private List<ShowCustomIcon> showCustomIcon;
    /**
     * Only the flag is stored here; nothing in this class sorts calibratedPerson to match it.
     */
    private boolean calibratedAscOrder;
    private CalibratePerson[] calibratedPerson;
    private TalentMapInfo talentMapInfo;
    /**
     * The enable flags and the show flags further down are separate fields that nothing here
     * links. For example, enableRecommendTalentPool may be true while showRecommendPool is false.
     */
    private boolean enableRecommendTalentPool;
    private boolean enableRecommendEchelon;
    private boolean enableCalibrationMeeting;
    private List<RecommendTalentPoolInfo> recommendTalentPoolInfo;
    private List<RecommendEchelonInfo> recommendEchelonInfo;
    private String unplacedTip;
    /**
     * This count is kept apart from the unplacedReviewObjIds list in TalentMapInfo. Nothing here
     * keeps it equal to that list's size, and it reads 0 until set.
     */
    private int unplacedCount;
    private boolean showRecommendPool;
    private boolean showRecommendEchelon;
    private CalibrateBoardInfo calibrateBoard;

    public OnlineCalibrationInfo() {
    }

    public String getCalibrateSessionId() {
        return calibrateSessionId;
    }

    public void setCalibrateSessionId(String calibrateSessionId) {
        this.calibrateSessionId = calibrateSessionId;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public boolean isRequireReason() {
        return requireReason;
    }

    public void setRequireReason(boolean requireReason) {
        this.requireReason = requireReason;
    }

    public boolean isShowPopup() {
        return showPopup;
    }

    public void setShowPopup(boolean showPopup) {
        this.showPopup = showPopup;
    }

    public List<ShowCustomIcon> getShowCustomIcon() {
        return showCustomIcon;
    }

    public void setShowCustomIcon(List<ShowCustomIcon> showCustomIcon) {
        this.showCustomIcon = showCustomIcon;
    }

    public boolean isCalibratedAscOrder() {
        return calibratedAscOrder;
    }

    public void setCalibratedAscOrder(boolean calibratedAscOrder) {
        this.calibratedAscOrder = calibratedAscOrder;
    }

    public CalibratePerson[] getCalibratedPerson() {
        return calibratedPerson;
    }

    public void setCalibratedPerson(CalibratePerson[] calibratedPerson) {
        this.calibratedPerson = calibratedPerson;
    }

    public TalentMapInfo getTalentMapInfo() {
        return talentMapInfo;
    }

    public void setTalentMapInfo(TalentMapInfo talentMapInfo) {
        this.talentMapInfo = talentMapInfo;
    }

    public boolean isEnableRecommendTalentPool() {
        return enableRecommendTalentPool;
    }

    public void setEnableRecommendTalentPool(boolean enableRecommendTalentPool) {
        this.enableRecommendTalentPool = enableRecommendTalentPool;
    }

    public boolean isEnableRecommendEchelon() {
        return enableRecommendEchelon;
    }

    public void setEnableRecommendEchelon(boolean enableRecommendEchelon) {
        this.enableRecommendEchelon = enableRecommendEchelon;
    }

    public boolean isEnableCalibrationMeeting() {
        return enableCalibrationMeeting;
    }

    public void setEnableCalibrationMeeting(boolean enableCalibrationMeeting) {
        this.enableCalibrationMeeting = enableCalibrationMeeting;
    }

    public List<RecommendTalentPoolInfo> getRecommendTalentPoolInfo() {
        return recommendTalentPoolInfo;
    }

    public void setRecommendTalentPoolInfo(List<RecommendTalentPoolInfo> recommendTalentPoolInfo) {
        this.recommendTalentPoolInfo = recommendTalentPoolInfo;
    }

    public List<RecommendEchelonInfo> getRecommendEchelonInfo() {
        return recommendEchelonInfo;
    }

    public void setRecommendEchelonInfo(List<RecommendEchelonInfo> recommendEchelonInfo) {
        this.recommendEchelonInfo = recommendEchelonInfo;
    }

    public String getUnplacedTip() {
        return unplacedTip;
    }

    public void setUnplacedTip(String unplacedTip) {
        this.unplacedTip = unplacedTip;
    }

    public int getUnplacedCount() {
        return unplacedCount;
    }

    public void setUnplacedCount(int unplacedCount) {
        this.unplacedCount = unplacedCount;
    }

    public boolean isShowRecommendPool() {
        return showRecommendPool;
    }

    public void setShowRecommendPool(boolean showRecommendPool) {
        this.showRecommendPool = showRecommendPool;
    }

    public boolean isShowRecommendEchelon() {
        return showRecommendEchelon;
    }

    public void setShowRecommendEchelon(boolean showRecommendEchelon) {
        this.showRecommendEchelon = showRecommendEchelon;
    }

    public CalibrateBoardInfo getCalibrateBoard() {
        return calibrateBoard;
    }

    public void setCalibrateBoard(CalibrateBoardInfo calibrateBoard) {
        this.calibrateBoard = calibrateBoard;
    }
}
