/*
 * Runs CategoryScheduler without Spring against an in-process HttpServer on a loopback ephemeral
 * port. The server serves a UI category list as full objects at /list and as bare codes at /codes,
 * plus a per-code option endpoint answered from canned JSON. Each test builds its own scheduler
 * with a cron set to fire about two seconds ahead, then polls the live registry until it is no
 * longer empty. The server, its URL and the queue of received Referer headers are static and
 * shared by all tests. Three tests are ordered with @Order, and the dump-failure test calls
 * DumpFileUtil alone.
 */
package com.selmedor.convertcategory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmedor.convertcategory.entity.CategoryMappingModel;
import com.selmedor.convertcategory.entity.CategoryMappingModel.Mapping;
import com.selmedor.convertcategory.entity.UICategory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/*
 * 스케줄 재생성, updateCategory (UI 카테고리 목록과 PAS 는 루프백 가짜 서버)
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CategorySchedulerTest {
	/**
	 * Canned option responses are keyed by UICategoryCode. Mapping 101 has two attribute groups
	 * plus a trailing empty one, maker 70 and brand 80. Code 104 answers with no result field, and
	 * the rebuild tests expect no table entry for it.
	 */
	private static final Map<String, String> PAS = Map.of(
			"101", "{\"result\": [{\"category\": {\"categorySeq1\": 1, \"categorySeq2\": 10, \"categorySeq3\": 100, \"categorySeq4\": 0, \"categoryName1\": \"a\", \"categoryName2\": \"b\", \"categoryName3\": \"c\", \"categoryName4\": \"\"},"
					+ " \"attributeValueOption\": [[{\"code\": 5001}, {\"code\": 5002}], [{\"code\": 6001}], []], \"makerOption\": [{\"code\": 70}], \"brandOption\": [{\"code\": 80}]}]}",
			"102", "{\"result\": [{\"category\": {\"categorySeq1\": 1, \"categorySeq2\": 10, \"categorySeq3\": 100, \"categorySeq4\": 0, \"categoryName1\": \"a\", \"categoryName2\": \"b\", \"categoryName3\": \"c\", \"categoryName4\": \"\"},"
					+ " \"attributeValueOption\": [], \"makerOption\": [], \"brandOption\": []}]}",
			"103", "{\"result\": [{\"category\": {\"categorySeq1\": 2, \"categorySeq2\": 20, \"categorySeq3\": 200, \"categorySeq4\": 2000, \"categoryName1\": \"d\", \"categoryName2\": \"e\", \"categoryName3\": \"f\", \"categoryName4\": \"g\"},"
					+ " \"attributeValueOption\": [], \"makerOption\": [], \"brandOption\": []}]}",
			"104", "{\"message\": \"not found\"}");
	/**
	 * The handler adds headers on a server thread while test code reads them, so the queue is a
	 * concurrent one.
	 */
	private static final Queue<String> referers = new ConcurrentLinkedQueue<>();
	private static HttpServer server;
	private static String url;

	@BeforeAll
	static void startFakeServer() throws Exception {
		// Port 0 lets the OS pick a free port, and the chosen port is read back into url after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list", exchange -> reply(exchange, "{\"status\": \"OK\", \"totalCount\": 4, \"data\": [{\"code\": 101}, {\"code\": 102}, {\"code\": 103}, {\"code\": 104}]}"));
		// The codes come in the order 103, 104, 101, so a debug limit of 2 keeps only 103 and 104.
		server.createContext("/codes", exchange -> reply(exchange, "{\"status\": \"OK\", \"totalCount\": 3, \"data\": [103, 104, 101]}"));
		server.createContext("/v1_0/service/category/ui-category/option/name.json", exchange -> {
			referers.add(exchange.getRequestHeaders().getFirst("Referer"));
			// Stripping the parameter name leaves the bare code, e.g. query "UICategoryCode=101"
			// selects the 101 body.
			reply(exchange, PAS.get(exchange.getRequestURI().getQuery().replace("UICategoryCode=", "")));
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] raw = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		// The exact byte length is sent up front, so the body is written with a fixed
		// Content-Length instead of chunked.
		exchange.sendResponseHeaders(200, raw.length);
		exchange.getResponseBody().write(raw);
		// Closing the exchange completes the response; without it the client would wait for more
		// body.
		exchange.close();
	}

	@AfterAll
	static void stopFakeServer() {
		server.stop(0);
	}

	private static CategoryScheduler scheduler(File dumpPath, String listPath, int debugLimit, int uiCategoryType) {
		// 2초 뒤 한 번만 실행되는 cron
		LocalTime at = LocalTime.now().plusSeconds(2);
		String cron = String.format("%d %d %d * * *", at.getSecond(), at.getMinute(), at.getHour());
		return new CategoryScheduler(cron, url + listPath, url, 2, 0, "test-referer", dumpPath.getPath(), "category.dat", debugLimit, uiCategoryType);
	}

	// 교체된 테이블이 보일 때까지 대기
	private static CategoryMappingModel<String, List<Mapping>> awaitTable(CategoryScheduler categoryScheduler) throws InterruptedException {
		// Polls for at most 200 × 100 ms = 20 s; if the table is still empty it is returned as is,
		// and the assertions fail.
		for (int i = 0; i < 200 && categoryScheduler.getCategoryMappingRegistry().isEmpty(); i++) {
			Thread.sleep(100);
		}
		return categoryScheduler.getCategoryMappingRegistry();
	}

	@Test
	@Order(1)
	void updateCategoryMergesIntoLiveTable() throws Exception {
		CategoryScheduler categoryScheduler = scheduler(Files.createTempDirectory("dump").toFile(), "/list", 0, 1);
		CategoryMappingModel<String, List<Mapping>> dump = new CategoryMappingModel<>();
		dump.put("100", new ArrayList<>());
		dump.put("9", new ArrayList<>());
		// Seeds the live table with keys "100" and "9" so the merge can be checked against
		// existing entries.
		categoryScheduler.loadDump(dump);

		// Only codes 101 and 103 are fetched: "100" is replaced by 101's mapping, "2000" is added
		// for 103, and the untouched "9" stays.
		categoryScheduler.updateCategory(List.of(new UICategory(101, new ArrayList<>()), new UICategory(103, new ArrayList<>())));

		CategoryMappingModel<String, List<Mapping>> table = categoryScheduler.getCategoryMappingRegistry();
		assertEquals(Set.of("9", "100", "2000"), table.keySet());
		assertEquals(101, table.get("100").get(0).getUiCategory().getCode());
	}

	@Test
	@Order(2)
	void scheduledRebuildSwapsTableAndWritesDump() throws Exception {
		File dumpPath = Files.createTempDirectory("dump").toFile();
		CategoryScheduler categoryScheduler = scheduler(dumpPath, "/list", 0, 1);
		// init runs before start here, while the code-list test calls start alone.
		categoryScheduler.init();
		categoryScheduler.start();

		CategoryMappingModel<String, List<Mapping>> table = awaitTable(categoryScheduler);
		// Mappings 101 and 102 share the path [1,10,100,0] and land together under "100"; 104 adds
		// no key.
		assertEquals(Set.of("100", "2000"), table.keySet());
		assertEquals(2, table.get("100").size());
		Mapping mapping = table.get("100").stream().filter(m -> m.getUiCategory().getCode() == 101).findFirst().orElseThrow();
		// The trailing empty attribute group in the 101 response does not appear in the stored
		// list.
		assertEquals(List.of(Set.of(5001, 5002), Set.of(6001)), mapping.getAttributeValueOption());
		assertEquals(Set.of(70), mapping.getMakerOption());
		assertEquals(Set.of(80), mapping.getBrandOption());
		assertEquals(List.of(1, 10, 100, 0), mapping.getCategoryCode());
		// The referer given to the constructor is sent as the Referer header on option requests.
		assertTrue(referers.contains("test-referer"));
		// 다음 기동 시 로딩할 덤프파일
		assertEquals(table, new DumpFileUtil().load(new File(dumpPath, "category.dat").getPath()));
	}

	@Test
	@Order(3)
	void scheduledRebuildReadsCodeListWithDebugLimit() throws Exception {
		File dumpPath = Files.createTempDirectory("dump").toFile();
		// Type 2 reads the bare-code list at /codes, and a debug limit of 2 processes only 103 and
		// 104.
		CategoryScheduler categoryScheduler = scheduler(dumpPath, "/codes", 2, 2);
		categoryScheduler.start();

		CategoryMappingModel<String, List<Mapping>> table = awaitTable(categoryScheduler);
		assertEquals(Set.of("2000"), table.keySet());
		assertEquals(103, table.get("2000").get(0).getUiCategory().getCode());
		// With type 2 the dump is written under the name prefixed "2-" in the dump directory.
		assertTrue(new File(dumpPath, "2-category.dat").exists());
	}

	@Test
	void failedDumpLeavesNoTruncatedFile() throws Exception {
		File dumpFile = new File(Files.createTempDirectory("dump").toFile(), "category.dat.new");
		Mapping mapping = new Mapping();
		// HashMap.keySet() 은 직렬화 불가 -> 쓰는 도중 실패
		mapping.setCategoryName(new HashMap<String, Integer>().keySet());
		CategoryMappingModel<String, List<Mapping>> dump = new CategoryMappingModel<>();
		dump.put("100", List.of(mapping));

		// dump reports the failure as false and leaves nothing at the target path, not even a
		// partial file.
		assertFalse(new DumpFileUtil().dump(dumpFile, dump, 2));
		assertFalse(dumpFile.exists());
	}
}
