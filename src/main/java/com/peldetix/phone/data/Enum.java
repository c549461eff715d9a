package com.peldetix.phone.data;

/**
 * Inside this package the simple name Enum means this class, not java.lang.Enum. Reordering
 * constants changes their ordinals.
 */
public class Enum {
	// 文章类型
	public enum PeldetixType {
		EXCLUSIVE, // 独家
		DOMESTIC, // 国内
		INTERNATIONAL, // 国际
		POLICY, // 政策
		OBSERVE, // 专家观察
		PERSONALITY, // 人物
		MACRO, // 宏观
		PRICE, // 市场价格
		ANALYSIS, // 市场分析
		WHOLESALE, // 市场批发
		ORGAN, // 国家机构
		INTERNATIONALFUTURES, // 国际期货
		DOMESTICFUTURES // 国内期货
	}
}
