/*
 * Wraps a server reply as data plus an error field that is either a Boolean flag or a list of maps
 * with a text key. generateSuccess sets error to false, and generateError sets a one-element list.
 * hasErrors reads the flag when error is a Boolean and treats any other value as an error.
 * getDataAs converts the raw data to a model class with Jackson.
 */
package com.cybenex.prace.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class Response {

        private Object data;
        private Object error;

        public static Response generateSuccess(Object data) {
                Response response = new Response();
                response.setData(data);
                response.setError(false);
                return response;
        }

        public static Response generateError(String message) {
                Response response = new Response();
                response.setError(Collections.singletonList(Collections.singletonMap("text", message)));
                return response;
        }

        public boolean hasErrors() {
                // For example, error false gives false, and a List of error maps gives true.
                return error.getClass().isAssignableFrom(Boolean.class) ? (Boolean) error : true;
        }

        @SuppressWarnings("unchecked")
        public List<Map<String, String>> getErrors() {
                return (List<Map<String, String>>) error;
        }

        public String getErrorLabel() {
                // Takes the first error's text; call it only when error is a non-empty list.
                return getErrors().get(0).get("text");
        }

        public Object getData() {
                return data;
        }

        public void setData(Object data) {
                this.data = data;
        }

        public Object getError() {
                return error;
        }

        public void setError(Object error) {
                this.error = error;
        }

        public <T> T getDataAs(Class<T> clazz) {
                // Uses a new ObjectMapper on each call; convertValue maps the map-shaped data onto
                // the class's properties.
                return new ObjectMapper().convertValue(data, clazz);
        }

        @SuppressWarnings("rawtypes")
        public Map getDataAsMap() {
                return (Map) data;
        }
        
        public String getDataAsString() {
                return (String) data;
        }

}
