/*
 * Plain record of one answered question, stored as one row of QUESTION_ANSWER_INFO through
 * QuestionAnswerInfoDao, which reads and writes every field through the getters and setters below.
 */
package com.garbelor.guide.question.db;

public class QuestionAnswerInfo {

    /**
     * Starts at 0 rather than null, so an entity made with the no-argument constructor already
     * counts as keyed for QuestionAnswerInfoDao.hasKey and binds 0 to _id unless it is set to null
     * first.
     */
    public Long questionId = 0L;
    public Integer type;
    public String title;
    public String results;
    public Boolean answerResult;
    public Float answerTime;
    public Boolean answerValue;
    /**
     * Defaults to false only through this initializer; the full constructor assigns whatever is
     * passed, including null.
     */
    public Boolean isUpdate = false;

    public QuestionAnswerInfo() {

    }

    /**
     * Takes every column in table order; QuestionAnswerInfoDao.readEntity passes null for each
     * NULL column, which replaces the 0L and false defaults.
     */
    public QuestionAnswerInfo(Long questionId, Integer type, String title, String results, Boolean answerResult, Float answerTime, Boolean answerValue, Boolean isUpdate) {
        this.questionId = questionId;
        this.type = type;
        this.title = title;
        this.results = results;
        this.answerResult = answerResult;
        this.answerTime = answerTime;
        this.answerValue = answerValue;
        this.isUpdate = isUpdate;
    }

    public Long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public Boolean getAnswerResult() {
        return answerResult;
    }

    public void setAnswerResult(Boolean answerResult) {
        this.answerResult = answerResult;
    }

    public Float getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(Float answerTime) {
        this.answerTime = answerTime;
    }

    public Boolean getAnswerValue() {
        return answerValue;
    }

    public void setAnswerValue(Boolean answerValue) {
        this.answerValue = answerValue;
    }

    public Boolean getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(Boolean isUpdate) {
        this.isUpdate = isUpdate;
    }
}
