/*
 * Supplies WHERE, ORDER BY and limit-bound SQL fragments as strings.
 */
package com.lh.spooler.db;

public interface SQLSelectStrategyInt {
    public String getWhereStatement();
    public String getOrderByStatement();
    public String getLimitFrom();    
    public String getLimitTo(); 
}
