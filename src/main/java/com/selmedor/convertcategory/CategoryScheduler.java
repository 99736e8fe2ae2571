/*
 * Keeps two copies of a UI-to-physical category mapping and answers lookups from whichever one is
 * active. On a cron schedule it fetches all UI categories, puts them in a shared queue for worker
 * tasks that resolve them against the physical-category URL, merges the per-worker maps, writes
 * the result into the inactive copy, replaces the dump file on disk, and only then flips the
 * active copy. init must run after construction to seed copy A from the saved dump; start then
 * registers the recurring job.
 */
package com.selmedor.convertcategory;

import com.selmedor.convertcategory.entity.CategoryMappingModel;
import com.selmedor.convertcategory.entity.CategoryMappingModel.Mapping;
import com.selmedor.convertcategory.entity.TmpUICategoryResponse;
import com.selmedor.convertcategory.entity.UICategory;
import com.selmedor.convertcategory.entity.UICategoryResponse;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.util.StopWatch;
import org.springframework.web.client.RestTemplate;

public class CategoryScheduler {
	private static final Logger logger = LoggerFactory.getLogger(CategoryScheduler.class);
	/**
	 * Static, so one flag is shared by every instance in the JVM; false means readers use registry
	 * A and the next refresh fills B, true means the reverse.
	 */
	private static boolean swapCategoryMapping = false;
	/**
	 * Two buffers: a scheduled refresh clears and fills the registry that is not being read, not
	 * the one lookups are using.
	 */
	private final CategoryMappingModel<String, List<Mapping>> categoryMappingRegistryA = new CategoryMappingModel<>();
	private final CategoryMappingModel<String, List<Mapping>> categoryMappingRegistryB = new CategoryMappingModel<>();
	private final RestTemplate restTemplate = new RestTemplate();
	private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
	/**
	 * Core and max size are both pasThreadSize, matching the number of ConvertCategoryTask workers
	 * submitted per run.
	 */
	private final ThreadPoolTaskExecutor fullScanExecutor = new ThreadPoolTaskExecutor();
	private DumpFileUtil dumpFileUtil;
	private String categoryCron;
	private String uiCategoryUrl;
	private String phCategoryUrl;
	private Integer pasThreadSize;
	private Integer pasTermMs;
	private String pasHeaderReferer;
	private Integer debugLimit;
	private Integer uiCategoryType;
	private String dumpFullPath;
	/**
	 * Passed as the retry argument to every DumpFileUtil dump and rename call.
	 */
	private final int RETRY = 30;

	/**
	 * Seeds only registry A from an already loaded dump; no cron, URLs or executors are set up, so
	 * this instance serves lookups from A while the shared flag is false.
	 */
	public CategoryScheduler(CategoryMappingModel<String, List<Mapping>> dump) {
		categoryMappingRegistryA.clear();
		categoryMappingRegistryA.putAll(dump);
	}

	public CategoryScheduler(String categoryCron, String uiCategoryUrl, String phCategoryUrl, Integer pasThreadSize, Integer pasTermMs, String pasHeaderReferer, String dumpPath, String dumpName, Integer debugLimit, Integer uiCategoryType) {
		this.categoryCron = categoryCron;
		this.uiCategoryUrl = uiCategoryUrl;
		this.phCategoryUrl = phCategoryUrl;
		this.pasThreadSize = pasThreadSize;
		this.pasTermMs = pasTermMs;
		this.pasHeaderReferer = pasHeaderReferer;
		this.debugLimit = debugLimit;
		this.uiCategoryType = uiCategoryType;

		// A nonzero debug limit gets its own file name so a trial run does not overwrite the full
		// dump; e.g. dumpPath "./", limit 5 and name "category.dat" give ".//5-category.dat".
		if (debugLimit != 0) {
			dumpFullPath = String.format("%s/%d-%s", dumpPath, debugLimit, dumpName);
		} else {
			dumpFullPath = String.format("%s/%s", dumpPath, dumpName);
		}

		scheduler.initialize();
		scheduler.setPoolSize(1);
		fullScanExecutor.setThreadGroup(new ThreadGroup("FULL_SCAN"));
		fullScanExecutor.setCorePoolSize(pasThreadSize);
		fullScanExecutor.setMaxPoolSize(pasThreadSize);
		fullScanExecutor.initialize();
		dumpFileUtil = new DumpFileUtil();
	}

	/**
	 * A load error is only logged, leaving registry A empty so lookups find nothing until a
	 * refresh fills a registry.
	 */
	public void init() {
		categoryMappingRegistryA.clear();
		try {
			categoryMappingRegistryA.putAll(dumpFileUtil.load(dumpFullPath));
			if (!this.categoryMappingRegistryA.isEmpty()) {
				logger.info("덤프파일 로딩 완료. path: {}", dumpFullPath);
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Each run fetches, converts, stores into the inactive registry, rewrites the dump and flips
	 * the flag; any failure is logged, and the elapsed time is logged in finally either way.
	 */
	public void start() {
		scheduler.schedule(() -> {
			StopWatch stopWatch = new StopWatch("dumpFileSchedule");
			stopWatch.start("convert");

			try {
				List<UICategory> uiCategoryList = getAllUICategory();

				CategoryMappingModel<String, List<Mapping>> updateCategoryMapping = convertUICategoryToPhCategory(uiCategoryList);
				// Writes the copy that getCategoryMappingRegistry is not currently returning.
				if (swapCategoryMapping) {
					categoryMappingRegistryA.clear();
					categoryMappingRegistryA.putAll(updateCategoryMapping);
				} else {
					categoryMappingRegistryB.clear();
					categoryMappingRegistryB.putAll(updateCategoryMapping);
				}

				// The flip comes after the dump is replaced, so if dumping throws, readers stay on
				// the old registry and the next run refills the same inactive copy.
				switchCategoryMappingDump(updateCategoryMapping);
				swapCategoryMapping = !swapCategoryMapping;
			} catch (Exception e) {
				logger.error("", e);
			} finally {
				stopWatch.stop();
				logger.info("변환 소요시간: {}ms", stopWatch.getTotalTimeMillis());
			}
		}, new CronTrigger(categoryCron));
	}

	/*
	UI 카테고리 목록 전체 조회
	 */
	private List<UICategory> getAllUICategory() {
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.add("Content-Type", "application/json");
		HttpEntity<?> entity = new HttpEntity<>(httpHeaders);

		UICategoryResponse uiResponse;
		// Type 1 responses carry full UICategory objects; any other type carries only integer
		// codes, each wrapped in a UICategory with an empty list so both paths give the same
		// shape.
		if(uiCategoryType == 1){
			uiResponse = new Gson().fromJson(restTemplate.exchange(uiCategoryUrl, HttpMethod.GET, entity, String.class).getBody(), UICategoryResponse.class);
		} else {
			TmpUICategoryResponse tmpUiResponse = new Gson().fromJson(restTemplate.exchange(uiCategoryUrl, HttpMethod.GET, entity, String.class).getBody(), TmpUICategoryResponse.class);
			uiResponse = new UICategoryResponse();
			uiResponse.setStatus(tmpUiResponse.getStatus());
			uiResponse.setTotalCount(tmpUiResponse.getTotalCount());
			uiResponse.setData(new ArrayList<>());
			for (Integer code : tmpUiResponse.getData()) {
				uiResponse.getData().add(new UICategory(code, new ArrayList<>()));
			}
		}

		logger.info("UI 카테고리 조회 완료. 상태: {}, 갯수: {}", uiResponse.getStatus(), uiResponse.getTotalCount());

		if(debugLimit > 0){
			logger.info("[테스트] 변환 갯수: {}", debugLimit);
		}

		// With a positive debug limit only the first debugLimit categories are converted; e.g.
		// limit 5 keeps indexes 0 to 4.
		return debugLimit > 0 ? uiResponse.getData().subList(0, debugLimit) : uiResponse.getData();
	}

	/**
	 * UI -> 물리 카테고리 변환
	 *
	 * @param uiCategoryList 변환 대상 목록
	 * @return 변환 내역
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */
	private CategoryMappingModel<String, List<Mapping>> convertUICategoryToPhCategory(List<UICategory> uiCategoryList) throws ExecutionException, InterruptedException {
		CategoryMappingModel<String, List<Mapping>> tmpCategoryMapping = new CategoryMappingModel<>();
		List<Future<CategoryMappingModel<String, List<Mapping>>>> futureList = new ArrayList<>();
		// Every worker is handed the same queue, so the items are drawn from one shared pool
		// instead of being split up front.
		BlockingQueue<UICategory> q = new LinkedBlockingQueue<>(uiCategoryList);
		for (int i = 0; i < pasThreadSize; i++) {
			futureList.add(fullScanExecutor.submit(new ConvertCategoryTask(i, q, phCategoryUrl, pasTermMs, pasHeaderReferer)));
		}

		// beforeSize minus the current queue length is the logged progress; e.g. 100 items with 40
		// still queued logs 60 / 100, counting items already taken but still being converted.
		int beforeSize = uiCategoryList.size();
		int currSize = q.size();
		// Polls the futures round-robin until every one has finished, been merged and been
		// removed; the header does not advance i.
		for (int i = 0; futureList.size() > 0; ) {
			currSize = q.size();
			// The progress log and one-second sleep happen once per pass, each time the index
			// wraps to 0, so polling does not spin; an interrupt during the sleep is ignored.
			if (i == 0) {
				logger.info("UI -> 물리 카테고리 변환 중. {} / {}", beforeSize - currSize, beforeSize);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}
			}

			if (futureList.get(i).isDone()) {
				// get() rethrows a worker's failure as ExecutionException, which ends this
				// conversion and the scheduled run.
				CategoryMappingModel<String, List<Mapping>> tmpThreadRetMap = futureList.get(i).get();
				Iterator<String> keyIterator = tmpThreadRetMap.keySet().iterator();
				while (keyIterator.hasNext()) {
					String categoryKey = keyIterator.next();
					// A key returned by several workers gets their mapping lists appended
					// together.
					tmpCategoryMapping.computeIfAbsent(categoryKey, k -> new ArrayList<>()).addAll(tmpThreadRetMap.get(categoryKey));
				}

				futureList.remove(i);
			}

			// Wraps to 0 after the last remaining future and otherwise moves on; e.g. with three
			// futures i runs 0, 1, 2, 0.
			i = (futureList.size() - 1) <= i ? 0 : i + 1;
		}

		logger.info("UI -> 물리 카테고리 변환 완료. {} / {}", beforeSize - currSize, beforeSize);

		return tmpCategoryMapping;
	}

	/**
	 * 덤프파일 교체
	 *
	 * @param categoryMapping 덤프파일에 저장할 변환 내역
	 * @throws IOException
	 */
	private void switchCategoryMappingDump(CategoryMappingModel<String, List<Mapping>> categoryMapping) throws IOException {
		// Replacement order: write the ".new" file, move the current dump to ".tmp", then rename
		// ".new" onto the main path, so the previous dump stays on disk as ".tmp".
		File prevDumpFile = new File(dumpFullPath);
		File nextDumpFile = new File(dumpFullPath + ".new");
		File tmpDumpFile = new File(dumpFullPath + ".tmp");

		// Leftovers from an earlier run are removed first so the dump and renames start with
		// absent targets.
		dumpFileUtil.forceDelete(tmpDumpFile);
		dumpFileUtil.forceDelete(nextDumpFile);

		if (dumpFileUtil.dump(nextDumpFile, categoryMapping, RETRY)) {
			logger.info("임시 덤프 파일 생성 완료. path: {}", nextDumpFile.getPath());

			// On a first run there is no current dump, so only the ".new" rename happens.
			if (prevDumpFile.exists()) {
				boolean result = dumpFileUtil.rename(prevDumpFile, tmpDumpFile.getPath(), RETRY);
				logger.debug("rename {} -> {} : {}", prevDumpFile.getPath(), tmpDumpFile.getPath(), result);
			}

			boolean result = dumpFileUtil.rename(nextDumpFile, dumpFullPath, RETRY);
			logger.debug("rename {} -> {} : {}", nextDumpFile.getPath(), dumpFullPath, result);

			if (result) {
				logger.info("덤프 파일 생성 완료. path: {}", dumpFullPath);
			} else {
				// When the final rename fails and a file is still present at the main path, it is
				// deleted, ".tmp" is renamed back and the run fails with an exception; otherwise
				// the method returns normally.
				if (prevDumpFile.exists()) {
					logger.error("덤프 교체 실패하여 기전 덤프파일 원복함.");
					dumpFileUtil.forceDelete(new File(dumpFullPath));
					dumpFileUtil.rename(tmpDumpFile, dumpFullPath, RETRY);
					throw new RuntimeException("File Change File Fail.");
				}
			}
		} else {
			logger.error("덤프 생성 실패.");
			throw new RuntimeException("Create Dump File Fail.");
		}
	}

	/**
	 * 카테고리 상세 조회
	 */
	public CategoryMappingModel<String, List<Mapping>> getCategoryMappingRegistry() {
		// false selects A and true selects B; start fills the other one before flipping.
		return !swapCategoryMapping ? categoryMappingRegistryA : categoryMappingRegistryB;
	}

	/**
	 * 추천 카테고리 조회
	 */
	public Set<Map<String, Object>> findUICategoryList(int category, List<Integer> attributeSeq, Integer makerCode, Integer brandCode) {
		// Registry keys are strings, so the numeric code is converted to its decimal text.
		return findUICategoryList(String.valueOf(category), attributeSeq, makerCode, brandCode);
	}

	/**
	 * 추천 카테고리 조회
	 */
	public Set<Map<String, Object>> findUICategoryList(String category, List<Integer> attributeSeq, Integer makerCode, Integer brandCode) {
		Set<Map<String, Object>> results = new HashSet<>();
		CategoryMappingModel<String, List<Mapping>> categoryRegistry = getCategoryMappingRegistry();

		/*
		 * 입력받은 카테고리에 매핑 목록 조회
		 */
		List<Mapping> mappingList = categoryRegistry.get(category);
		// A category with no mappings yields an empty set, which lets the controller fall back to
		// a coarser level.
		if (mappingList == null) {
			return results;
		}

		for (Mapping mapping : mappingList) {
			// 제조사, 브랜드 매핑 확인
			boolean isMaker = mapping.getMakerOption().size() == 0 || mapping.getMakerOption().contains(makerCode);
			boolean isBrand = brandCode == null || brandCode == 0 || mapping.getBrandOption().size() == 0 || mapping.getBrandOption().contains(brandCode);

			if (isMaker && isBrand) {
				// bitset 사용하여 변환 조건과 입력 요청값 매핑여부 체크
				List<Set<Integer>> cateAttrSetList = mapping.getAttributeValueOption();
				int minMatchNum = cateAttrSetList.size();
				BitSet cateAttrBitSet = new BitSet(minMatchNum);

				l1:
				for (int i = 0; i < attributeSeq.size(); i++) {
					for (int k = 0; k < cateAttrSetList.size(); k++) {
						// Groups already matched are skipped, so each group is counted once
						// however many requested values fall in it.
						if (!cateAttrBitSet.get(k)) {
							Set<Integer> cateAttrSet = cateAttrSetList.get(k);

							if (cateAttrSet.contains(attributeSeq.get(i))) {
								cateAttrBitSet.set(k);

								if (cateAttrBitSet.cardinality() == cateAttrBitSet.size()) {
									break l1;
								}
							}
						}
					}
				}

				logger.debug("탐색 대상 수: {}, UI카테고리코드: {}, attr 최소 일치 갯수: {}, 일치 갯수: {}, 일치 여부: {}",
						mappingList.size(), mapping.getUiCategory().getCode(), minMatchNum, cateAttrBitSet.cardinality(),
						minMatchNum == cateAttrBitSet.cardinality()
				);

				// Every group must be matched; e.g. groups [{1,2},{5}] with request [2,5] set bits
				// 0 and 1 and pass, while [1,2] sets only bit 0 and fails. With no groups
				// minMatchNum is 0 and any attributes pass.
				if (minMatchNum <= cateAttrBitSet.cardinality()) {
					// Results go into a HashSet, so two mappings producing equal maps appear once.
					Map<String, Object> tmpMap = new HashMap<>();
					tmpMap.put("uiCategory", mapping.getUiCategory());
					tmpMap.put("categoryName", mapping.getCategoryName());
					tmpMap.put("categoryCode", mapping.getCategoryCode());
					tmpMap.put("attributeValueOption", mapping.getAttributeValueOption());
					tmpMap.put("makerOption", mapping.getMakerOption());
					tmpMap.put("brandOption", mapping.getBrandOption());
					results.add(tmpMap);
				}
			}
		}

		return results;
	}

	/**
	 * UI 카테고리 -> 물리 카테고리 변환 테이블 최신화
	 */
	public CategoryMappingModel<String, List<Mapping>> updateCategory(List<UICategory> uiCategory) throws ExecutionException, InterruptedException {
		// Unlike the scheduled run, this merges into the active registry in place, appending to
		// each key's existing list rather than replacing it.
		CategoryMappingModel<String, List<Mapping>> updateCategoryMapping = convertUICategoryToPhCategory(uiCategory);

		for (String categoryKey : updateCategoryMapping.keySet()) {
			getCategoryMappingRegistry().computeIfAbsent(categoryKey, k -> new ArrayList<>()).addAll(updateCategoryMapping.get(categoryKey));
		}

		return updateCategoryMapping;
	}

	/**
	 * 덤프파일 로드
	 *
	 * @param dump 로드할 덤프파일 내용
	 */
	public void loadDump(CategoryMappingModel<String, List<Mapping>> dump) {
		// Replaces registry A only, which is what lookups see while the shared flag is false.
		this.categoryMappingRegistryA.clear();

		this.categoryMappingRegistryA.putAll(dump);
	}
}
