/*
 * Streams a byte array held in the request context back as a JPEG image, answering 404 when none
 * is found. Names to read come from the configured output collection, or from the context's root
 * collection when none is set; each name is resolved against the context and its value cast to
 * byte[].
 */
package com.lanrovio.cmis.view;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.servlet.view.AbstractView;

import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageView extends AbstractView {
	private KeyedCollection output;

	public void render(Map model, HttpServletRequest request,
			HttpServletResponse response, String jspRootPath) {
		try {
			Context context = (Context) model.get(EMPConstance.ATTR_CONTEXT);

			byte[] buf = null;
			KeyedCollection outputKColl = output;

			if (outputKColl == null) {
				outputKColl = (KeyedCollection) context.getDataElement();
			}

			Object[] dataNames = outputKColl.keySet().toArray();

			String dataName = "";
			DataElement dataElement = null;
			// Each key overwrites buf, so with several entries the last one in key order is the
			// image sent.
			for (int i = 0; i < dataNames.length; i++) {
				dataName = dataNames[i].toString();
				dataElement = outputKColl.getDataElement(dataName);

				if (dataElement instanceof DataElement) {
					DataField field = (DataField) context
							.getDataElement(dataElement.getName());

					buf = (byte[]) field.getValue();
				}
			}

			// An empty output collection leaves buf null; no image is sent then.
			if (buf == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// 返回图片
			response.setContentType("image/jpeg");
			response.setHeader("Cache-control", "no-cache ");
			OutputStream outs = response.getOutputStream();
			outs.write(buf);
			outs.flush();
			outs.close();

			return;
		} catch (Exception e) {
			// Unlike the Excel views, errors here are only logged and no error status is set on
			// the response.
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.ERROR, 0,
					"Failed to return the streamView!", e);
		}
	}

	public void setOutput(KeyedCollection output) {
		this.output = output;
	}
}
