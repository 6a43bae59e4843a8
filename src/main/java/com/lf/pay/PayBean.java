/*
 * Carries the five order fields that PayManager passes to a payment channel. The subject and body
 * setters store URL-encoded UTF-8 text, while the JSON constructor stores them raw, so the getters
 * return encoded or raw text depending on how the bean was filled.
 */
package com.lf.pay;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PayBean {

    private String subject;
    private String body;
    private double price;
    private String orderId;
    private String goodsId;

    public PayBean() {

    }

    /**
     * Keys are read in order body, subject, price, orderId, goodsId; a missing key throws, which
     * is printed, leaving that field and all later ones at their defaults, e.g. no "price" leaves
     * price 0.0 and orderId and goodsId null.
     */
    public PayBean(JSONObject jsonObject) {
        try {
            this.body = jsonObject.getString("body");
            this.subject = jsonObject.getString("subject");
            this.price = jsonObject.getDouble("price");
            this.orderId = jsonObject.getString("orderId");
            this.goodsId = jsonObject.getString("goodsId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Stores the encoded form, e.g. "a b" becomes "a+b"; a null subject makes encode throw, which
     * is swallowed and keeps the previous value.
     */
    public void setSubject(String subject) {
        try {
            this.subject = URLEncoder.encode(subject, "UTF-8");
        } catch (Exception e) {

        }
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        try {
            this.body = URLEncoder.encode(body, "UTF-8");
        } catch (Exception e) {

        }
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }
}
