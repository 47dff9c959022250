/*
 * Caches one stock as a greenDAO row keyed by its code, with its name, market, a pinyin prefix and
 * a hit count.
 */
package com.syvonix.finochat.model.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class Stock {
    /**
     * The code is the row key, so two stocks with the same code cannot both be stored.
     */
    @Id
    private String code;
    private String name;
    private String pinyinPrefix;
    /**
     * Integer rather than int, so a stock never counted can hold null. Code that unboxes it must
     * check for null first, or it gets a NullPointerException.
     */
    private Integer hitCount;
    private String market;

    public Stock(String code, String name, String pinyinPrefix, Integer hitCount, String market) {
        this.code = code;
        this.name = name;
        this.pinyinPrefix = pinyinPrefix;
        this.hitCount = hitCount;
        this.market = market;
    }

    public Stock() {
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyinPrefix() {
        return this.pinyinPrefix;
    }

    public void setPinyinPrefix(String pinyinPrefix) {
        this.pinyinPrefix = pinyinPrefix;
    }

    public Integer getHitCount() {
        return this.hitCount;
    }

    public void setHitCount(Integer hitCount) {
        this.hitCount = hitCount;
    }

    public String getMarket() {
        return this.market;
    }

    public void setMarket(String market) {
        this.market = market;
    }
}
