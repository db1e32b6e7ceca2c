package com.lh.scope;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The page of the job table a Java client sees: a window of page size keys over the connection's
 * job scope.
 */
public class PagingScopeTest {

    /** a scope cleared while a later page is shown starts again on page 0 with the new jobs */
    @Test
    public void clearedScopeStartsAgainOnTheFirstPage() {
        // This filter takes every item into the scope.
        DefaultScope scope = new DefaultScope((aKey, aValue) -> true);
        PagingScope paging = new PagingScope(scope, 10);
        for (int i = 0; i < 25; i++) {
            scope.addItem("job" + i, "job" + i);
        }
        // Page 2 of size 10 covers items 20 to 29; with 25 jobs it holds 5.
        paging.setCurrentPage(2, null);
        assertEquals(Arrays.asList("job20", "job21", "job22", "job23", "job24"), paging.getPageItemsKeys());

        scope.clear();
        for (int i = 0; i < 3; i++) {
            scope.addItem("new" + i, "new" + i);
        }
        // The clear moves the paging back to page 0.
        assertEquals(0, paging.getCurrentPage());
        assertEquals(Arrays.asList("new0", "new1", "new2"), paging.getPageItemsKeys());
    }

    /** a smaller page size keeps the first job of the shown page in view */
    @Test
    public void smallerPageSizeKeepsTheFirstJobInView() {
        DefaultScope scope = new DefaultScope((aKey, aValue) -> true);
        PagingScope paging = new PagingScope(scope, 10);
        for (int i = 0; i < 30; i++) {
            scope.addItem("job" + i, "job" + i);
        }
        paging.setCurrentPage(1, null);

        paging.setPageSize(5, null);
        // The first shown job was index 10, and 10 / 5 gives page 2.
        assertEquals(2, paging.getCurrentPage());
        assertEquals(Arrays.asList("job10", "job11", "job12", "job13", "job14"), paging.getPageItemsKeys());
    }
}
