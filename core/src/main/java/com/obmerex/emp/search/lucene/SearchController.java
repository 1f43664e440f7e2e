package com.obmerex.emp.search.lucene;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.session.SessionException;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.mvc.EMPRequestController;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cn.ChineseAnalyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Performs the lucene search.
 */
public class SearchController extends EMPRequestController {
	
    /**
     * Resolved through getRealPath, as SearchIndexController resolves the directory it writes to
     * (getRootPath() is the settings root, not the web root).
     */
    private String indexPath="/WEB-INF/searchIndex";
    
	/**
	 * Opened on the first search and reused while the index is unchanged; reopened after the index
	 * changed, so that newly indexed documents are found. A replaced searcher is not closed, as
	 * requests already running and their views may still read hits through it; it is released
	 * when no longer referenced.
	 */
	IndexSearcher searcher = null;
	
	public ModelAndView doRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 1、get request method and uri-path
		String method = request.getMethod();
		request.getRequestURI();
		// 2、only POST performs a search
		if (!"POST".equalsIgnoreCase(method)) {
			// Requests other than POST just get the input view.
			return super.getInputModelAndView(request, response);
		}
		// 3、check session
		Session session = sessionManager.getSession(request, response, false);
		// A missing session is an error only when session checking is on.
		if (session == null && isCheckSession()) {
			throw new SessionException("Session not established or timeout!");
		}
        Query query = null;  
        Hits hits = null;
        int startindex = 0;
        int maxpage = 50;
		
        String queryString = null;
        String startVal = null;
        String maxresults = null;
        
        IndexSearcher searcher;
        synchronized (this) {
        	if(this.searcher!=null && !this.searcher.getIndexReader().isCurrent()){
        		this.searcher = null;
        	}
        	if(this.searcher==null){
        		String path =    request.getRealPath(indexPath);
        		this.searcher = new IndexSearcher(path);
        	}
        	searcher = this.searcher;
        }
        queryString = request.getParameter("query");
        startVal = request.getParameter("startat");
        maxresults = request.getParameter("maxresults");
        
        try {
            maxpage = Integer.parseInt(maxresults);
            startindex = Integer.parseInt(startVal);
        } catch (Exception e) { }

        // A missing query parameter throws instead of returning the input view.
        if (queryString == null)
            throw new Exception("no query specified");
        Analyzer analyzer = new ChineseAnalyzer();
        try {
            // Unqualified terms search "contents". The same ChineseAnalyzer is used when indexing,
            // so query tokens match the indexed ones.
            QueryParser qp = new QueryParser("contents", analyzer);
            query = qp.parse(queryString);
            hits = searcher.search(query);
        } catch (Exception e) {
        	throw e;
        }
        // The whole Hits object is handed to the view under ATTR_QUERY_HITS.
        Map model = new HashMap();
        // Build model
        model.put(EMPConstance.ATTR_QUERY_HITS, hits);
  
        return new ModelAndView(model, getView());
		 
	}
	
	
	
}
