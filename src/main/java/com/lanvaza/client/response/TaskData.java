/*
 * Groups the response shapes for task calls: a get carries a list of Task objects, while put, post
 * and delete each carry one Task, all alongside action and error strings.
 */
package com.lanvaza.client.response;

import com.lanvaza.client.model.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskData {

	public class GetResponse {
		public List<Task> data = new ArrayList<Task>();
		public String action;
		public String error;
	}

    public class PutResponse {
        public Task data;
        public String action;
        public String error;
    }

    public class PostResponse extends PutResponse {

    }

    public class DeleteResponse extends PutResponse {

    }

}
