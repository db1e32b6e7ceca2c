/*
 * Checks that a User document written with two client filters and a SelectedFilter element loads
 * back into another User with the same selection. Before each test the global Spooler instance is
 * replaced by a TestSpooler whose Spring context holds the holidays service the filters need, and
 * after each test the previous instance is restored. The test builds the document from one User
 * and passes it to a second User through setUserDocument.
 */
package com.lh.spooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.StaticApplicationContext;
import org.w3c.dom.Document;

import com.lh.util.XmlDocument;

import de.welreren.spooler.service.ClientFilterHolidaysService;

/**
 * A client user's settings as User writes and reads them.
 */
public class UserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** the holidays service a ClientFilter needs */
	private static class TestSpooler extends Spooler {
		final StaticApplicationContext context = new StaticApplicationContext();

		TestSpooler() {
			context.registerSingleton("holidays", ClientFilterHolidaysService.class);
			// A StaticApplicationContext must be refreshed before it hands out its registered
			// beans.
			context.refresh();
		}

		@Override
		public ApplicationContext getApplicationContext() {
			return context;
		}
	}

	private SpoolerInt savedSpooler;

	@Before
	public void setUp() {
		// Kept so tearDown can restore the global instance and later tests do not see the
		// TestSpooler.
		savedSpooler = Spooler.getSpoolerInstance();
		Spooler.setSpoolerInstance(new TestSpooler());
	}

	@After
	public void tearDown() {
		Spooler.setSpoolerInstance(savedSpooler);
	}

	private static ClientFilter filter(String aName, String aID) {
		ClientFilter filter = new ClientFilter();
		filter.setName(aName);
		filter.setID(aID);
		return filter;
	}

	@Test
	public void storedSelectedFilterIsOneOfTheLoadedFilters() throws Exception {
		User saved = new User(new File(folder.getRoot(), "saved.xml").getAbsolutePath());
		// Removes any filters a new User starts with, so exactly the two added below are counted.
		saved.getFilters().clear();
		saved.addClientFilter(filter("first", "11"));
		saved.addClientFilter(filter("second", "12"));
		Document doc = saved.getUserDocument();
		// The selection is stored by filter name, not ID.
		doc.getDocumentElement().appendChild(XmlDocument.createNode(doc, "SelectedFilter", "second"));

		User loaded = new User(new File(folder.getRoot(), "loaded.xml").getAbsolutePath());
		loaded.setUserDocument(doc);

		assertEquals(2, loaded.getFilters().size());
		assertEquals("second", loaded.getSelectedFilterName());
		ClientFilter selected = loaded.getSelectedFilter();
		assertNotNull(selected);
		// assertSame requires the selected filter to be the very instance in the loaded list, not
		// an equal copy.
		assertSame(loaded.getFilterByID("12"), selected);
	}
}
