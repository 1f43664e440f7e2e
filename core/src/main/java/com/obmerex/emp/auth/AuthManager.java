package com.obmerex.emp.auth;

/**
 * Authorization manager a portlet controller may be given (web.portlet.mvc.AbstractController holds one).
 */
public interface AuthManager {
}
