/*
 * Builds or extends a Lucene index in WEB-INF/searchIndex from the files under a source path named
 * in a POST request. doCreateIndex checks the session and keeps the source path inside the web
 * root using isWithin. It then opens the writer and lets indexDocs walk the tree, adding one
 * document for each readable file, before the index is optimized and closed.
 */
package com.obmerex.emp.search.lucene;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionException;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.mvc.EMPRequestController;
import com.obmerex.emp.web.servlet.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cn.ChineseAnalyzer;
import org.apache.lucene.index.IndexWriter;

/**
 * Builds the search index from the files under a requested source path.
 */
public class SearchIndexController extends EMPRequestController {
 
	private View inputView;
	
	private View outputView;
	
    private String indexDir = "WEB-INF/searchIndex";

	public ModelAndView doRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 1、get request method and uri-path
		String method = request.getMethod();
		request.getRequestURI();
		// 2、only POST builds the index
		if (!"POST".equalsIgnoreCase(method)) {
			return super.getInputModelAndView(request, response);
		}
		return doCreateIndex(request, response);
	}
	
	public ModelAndView doCreateIndex(HttpServletRequest request, HttpServletResponse response) throws Exception{
		
        // Resolved with getRealPath, as SearchController resolves the directory it searches.
        String idxPath=request.getRealPath(indexDir);
		String rootPath = request.getRealPath("/");
		File INDEX_DIR = new File(idxPath);
		
		Session session = sessionManager.getSession(request, response, false);
		if (session == null && isCheckSession()) {
			throw new SessionException("Session not established or timeout!");
		}
		String indexSrcPath = request.getParameter("srcPath");
		if (indexSrcPath == null) {
			return super.getInputModelAndView(request, response);
		}
		try {
			
			File docDir = new File(request.getRealPath(indexSrcPath));
			// A source path such as "../x" that resolves outside the web root just returns the
			// input view.
			if (!isWithin(new File(rootPath), docDir)) {
				return super.getInputModelAndView(request, response);
			}
			Analyzer analyzer = new ChineseAnalyzer();
			
			IndexWriter writer = null;
			// create=false appends to an existing index; if that open fails, a new index is
			// created.
			try {
				writer = new IndexWriter(INDEX_DIR, analyzer, false);// 如果已经有了，则追加
			} catch (Exception e) {
				writer = new IndexWriter(INDEX_DIR, analyzer, true); // 否则新建一个
			}
			
			EMPLog.log(EMPConstance.EMP_SEARCH, EMPLog.INFO, 0,"Indexing to directory '" + INDEX_DIR + "'...");
			try {
				indexDocs(writer, docDir, rootPath);
				writer.optimize();
			} finally {
				// Closing in finally releases the index lock even when indexing throws.
				writer.close();
			}
		} catch (IOException e) {
			// IOExceptions, including those from isWithin, are only logged, and the output view is
			// still returned.
			EMPLog.log(EMPConstance.EMP_SEARCH, EMPLog.INFO, 0," caught a " + e.getClass() + "\n with message: " + e.getMessage(), e);
		}
		
		return new ModelAndView(null, outputView);
	}

	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator makes a base of /web accept /web/a but reject /webapp/a.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	private void indexDocs(IndexWriter writer, File file, String rootPath) throws IOException {
		// do not try to index files that cannot be read
		if (file.canRead()) {
			if (file.isDirectory()) {
				String[] files = file.list();
				// an IO error could occur
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						indexDocs(writer, new File(file, files[i]), rootPath);
					}
				}
			} else {
				EMPLog.log(EMPConstance.EMP_SEARCH, EMPLog.INFO, 0,"adding " + file);
				try {
					String fName = file.getName();
					// Files ending in .xml become transaction documents; all other files go to
					// HTMLDocument.
					if (fName.endsWith(".xml")) {
						writer.addDocument(EMPTrxIndexDocument.Document(file));
					} else {
						writer.addDocument(HTMLDocument.Document(file, rootPath));
					}
				} catch (FileNotFoundException fnfe) {
					// A missing file is skipped silently and other errors are logged; either way
					// the walk goes on.
					;
				} catch (Exception e) {
					EMPLog.log(EMPConstance.EMP_SEARCH, EMPLog.INFO, 0," caught a " + e.getClass() + "\n with message: " + e.getMessage(), e);
				}
			}
		}
	}


	public void setView(View view) {
		String viewType = view.getType();
		// Any view type other than "input", null included, becomes the output view.
		if ("input".equals(viewType)) {
			this.inputView = view;
			super.setView(view);
		} else {
			this.outputView = view;
		}
	}

}
