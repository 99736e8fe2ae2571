/*
 * Builds the CategoryScheduler bean from environment properties, loads the saved dump into it, and
 * starts its cron refresh unless DISABLE_SCHEDULE is true. CATEGORY_CRON and both category URLs
 * have no default, so startup fails when they are missing; the other properties fall back to the
 * defaults written in their annotations.
 */
package com.selmedor.convertcategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CategoryConfig {
	private static final Logger logger = LoggerFactory.getLogger(CategoryConfig.class);

	@Value("${CATEGORY_CRON}")
	private String categoryCron;
	@Value("${UI_CATEGORY_URL}")
	private String uiCategoryUrl;
	@Value("${PH_CATEGORY_URL}")
	private String phCategoryUrl;
	@Value("${PAS_THREAD_SIZE:1}")
	private Integer pasThreadSize;
	@Value("${PAS_TERM_MS:1000}")
	private Integer pasTermMs;
	@Value("${PAS_HEADER_REFERER:localhost}")
	private String pasHeaderReferer;
	@Value("${DUMP_PATH:./}")
	private String dumpPath;
	@Value("${DUMP_NAME:category.dat}")
	private String dumpName;
	/**
	 * 0 converts every UI category; a positive value limits the conversion count and also changes
	 * the dump file name.
	 */
	@Value("${DEBUG_LIMIT:0}")
	private Integer debugLimit;
	@Value("${UI_CATEGORY_TYPE:1}")
	private Integer uiCategoryType;
	@Value("${DISABLE_SCHEDULE:false}")
	Boolean disableSchedule;

	@Bean
	public CategoryScheduler categoryScheduler() {
		CategoryScheduler categoryScheduler = new CategoryScheduler(categoryCron, uiCategoryUrl, phCategoryUrl, pasThreadSize, pasTermMs, pasHeaderReferer, dumpPath, dumpName, debugLimit, uiCategoryType);
		// init runs before start so that lookups can answer from the saved dump before the first
		// scheduled refresh finishes.
		categoryScheduler.init();
		if (!disableSchedule) {
			categoryScheduler.start();
			logger.info("덤프 생성 활성화.");
		} else {
			logger.info("덤프 생성 비활성화.");
		}
		return categoryScheduler;
	}
}
