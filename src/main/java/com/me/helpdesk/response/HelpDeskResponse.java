package com.me.helpdesk.response;

/**
 * What a request handler answers.
 */
public interface HelpDeskResponse {
}
