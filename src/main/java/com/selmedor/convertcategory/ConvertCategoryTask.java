package com.selmedor.convertcategory;

import com.selmedor.convertcategory.entity.CategoryMappingModel;
import com.selmedor.convertcategory.entity.UICategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Drains a shared queue of UI categories, asks the PAS service for each one, and groups the
 * mappings under the deepest nonzero category code. newDump belongs to this instance and call()
 * never clears it.
 */
public class ConvertCategoryTask implements Callable<CategoryMappingModel<String, List<CategoryMappingModel.Mapping>>> {
    private static final Logger logger = LoggerFactory.getLogger(ConvertCategoryTask.class);
    private static final Logger convertLogger = LoggerFactory.getLogger("convertLogger");
    private final CategoryMappingModel<String, List<CategoryMappingModel.Mapping>> newDump = new CategoryMappingModel<>();
    private final RestTemplate restTemplate = new RestTemplate();

    private final BlockingQueue<UICategory> queue;
    private final String phCategoryUrl;
    private final Integer pasTermMs;
    private final String pasHeaderReferer;
    private final int id;

    private int count;

    public ConvertCategoryTask(
        int id,
        BlockingQueue<UICategory> queue,
        String phCategoryUrl,
        Integer pasTermMs,
        String pasHeaderReferer
    ) {
        this.queue = queue;
        this.phCategoryUrl = phCategoryUrl;
        this.pasTermMs = pasTermMs;
        this.pasHeaderReferer = pasHeaderReferer;
        this.id = id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CategoryMappingModel<String, List<CategoryMappingModel.Mapping>> call() {
        // Other workers can empty the queue between this check and the poll. The timed poll then
        // returns null, and the loop exits through the break below.
        while (!queue.isEmpty()) {
            UICategory uiCategory = null;
            Map<String, Object> body = null;
            try {
                // Waits pasTermMs before every request to pace calls to PAS. A value of 0 skips
                // the wait.
                sleep(pasTermMs);

                uiCategory = queue.poll(50, TimeUnit.MILLISECONDS);
                if (uiCategory != null) {
                    count++;

                    String convertCategoryUrl = String.format("%s/v1_0/service/category/ui-category/option/name.json?UICategoryCode=%s", phCategoryUrl, uiCategory.getCode());
                    // getBody returns null after 10 failed attempts. body.get then throws, the
                    // catch below logs it, and the loop moves on to the next UI category.
                    body = getBody(convertCategoryUrl, 10);
                    List<Map<String, Object>> result = (List<Map<String, Object>>) body.get("result");
                    if (result == null) {
                        convertLogger.error("[PAS Not Exists] PAS URL: {} UICate: {}, Response: {}", convertCategoryUrl, uiCategory, body);
                    } else {
                        int resultSize = result.size();
                        for (int i = 0; i < resultSize; i++) {
                            Map<String, Object> categoryWrap = result.get(i);

                            Map<String, Object> categoryMap = (Map<String, Object>) categoryWrap.get("category");
                            // Holds the code of the deepest level that is not 0. For example,
                            // codes 10, 20, 0, 0 give the key "20". If all four codes are 0, the
                            // key stays "".
                            String categoryLastCodeKey = "";
                            List<Integer> categoryCodeList = new ArrayList<>();
                            // A set collapses duplicate names and loses the level order.
                            // categoryCodeList always keeps four codes in level order.
                            Set<String> categoryNameList = new HashSet<>();
                            for (int seq = 1; seq <= 4; seq++) {
                                // Every categorySeqN and categoryNameN for N = 1 to 4 must be
                                // present. If one is missing, this throws and the remaining
                                // results for this UI category are skipped. Mappings already added
                                // are kept.
                                int categoryCode = Integer.parseInt(categoryMap.get(String.format("categorySeq%d", seq)).toString());
                                categoryCodeList.add(categoryCode);
                                categoryNameList.add(categoryMap.get(String.format("categoryName%d", seq)).toString());

                                if (categoryCode != 0) {
                                    categoryLastCodeKey = String.valueOf(categoryCode);
                                }
                            }

                            List<Set<Integer>> attributeValueOption = new ArrayList<>();
                            List<List<Map<String, Object>>> attributeValueOptionWrap = (List<List<Map<String, Object>>>) categoryWrap.get("attributeValueOption");
                            for (List<Map<String, Object>> attributeValues : attributeValueOptionWrap) {
                                Set<Integer> inAttrList = new HashSet<>();
                                for (Map<String, Object> attributeValue : attributeValues) {
                                    inAttrList.add(Integer.parseInt(attributeValue.get("code").toString()));
                                }
                                // Empty groups are dropped, so positions in attributeValueOption
                                // need not match positions in the response.
                                if (inAttrList.size() > 0) {
                                    attributeValueOption.add(inAttrList);
                                }
                            }

                            Set<Integer> makerOption = new HashSet<>();
                            List<Object> makerOptionWrap = (List<Object>) categoryWrap.get("makerOption");
                            for (Object maker : makerOptionWrap) {
                                Map<String, Object> makerMap = (Map<String, Object>) maker;
                                makerOption.add(Integer.parseInt(makerMap.get("code").toString()));
                            }

                            Set<Integer> brandOption = new HashSet<>();
                            List<Object> brandOptionWrap = (List<Object>) categoryWrap.get("brandOption");
                            for (Object brand : brandOptionWrap) {
                                Map<String, Object> brandMap = (Map<String, Object>) brand;
                                brandOption.add(Integer.parseInt(brandMap.get("code").toString()));
                            }


                            CategoryMappingModel.Mapping mapping = new CategoryMappingModel.Mapping();
                            mapping.setUiCategory(uiCategory);
                            mapping.setCategoryCode(categoryCodeList);
                            mapping.setCategoryName(categoryNameList);
                            mapping.setMakerOption(makerOption);
                            mapping.setBrandOption(brandOption);
                            mapping.setAttributeValueOption(attributeValueOption);

                            // newDump rejects null keys, which is why the key defaults to "" and
                            // not null.
                            newDump.computeIfAbsent(categoryLastCodeKey, k -> new ArrayList<>());
                            newDump.get(categoryLastCodeKey).add(mapping);
                        }
                    }

                } else {
                    break;
                }
            } catch (Exception e) {
                // A failure costs only the current UI category. The loop keeps draining the queue.
                logger.error("", e);
                convertLogger.error("[{}] UI_CATEGORY: {}, PAS API: {}", e.getMessage(), uiCategory, body);
            }
        }

        logger.info("[변환 완료] 스래드 번호: {}, 변환 갯수: {}", id, count);
        // Resets count so a reused task counts from zero. newDump is not reset.
        count = 0;

        return newDump;
    }

    /**
     * An interrupt is swallowed and the thread's interrupt flag stays cleared.
     */
    private void sleep(int ms) {
        try {
            if (ms != 0) {
                Thread.sleep(ms);
            }
        } catch (InterruptedException e) {
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getBody(String url, int retry) {
        if (retry <= 0) {
            return null;
        }
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add("Referer", pasHeaderReferer);
            httpHeaders.add("Content-Type", "application/json");

            HttpEntity<?> entity = new HttpEntity<>(httpHeaders);
            // RestTemplate's default error handler throws on 4xx and 5xx, so those responses are
            // retried as well.
            ResponseEntity<Map> res = restTemplate.exchange(url, HttpMethod.GET, entity, Map.class);
            return res.getBody();
        } catch (Exception e) {
            // 에러발생하면 3초기다린후 재요청
            logger.error("", e);
            logger.error("url {}", url);
            sleep(3000);
        }
        return getBody(url, retry - 1);
    }
}
