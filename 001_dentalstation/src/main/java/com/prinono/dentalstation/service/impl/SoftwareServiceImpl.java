/*
 * Builds download entries for software products from two remote JSON endpoints configured in
 * ServerConfig. getByCode turns a download code into product ids through DownloadTypeEnum and
 * fetches each one. getByProductId reads the release endpoint for the version and package path,
 * and turns that path into a full object-storage URL. putInfo then adds the name and logo from the
 * product list endpoint. Every remote call goes through getDataOrThrow, which unwraps the "data"
 * field of a response shaped like {code, data}.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.enums.DownloadTypeEnum;
import com.prinono.dentalstation.entity.response.SoftwareItemResp;
import com.prinono.dentalstation.frame.config.ServerConfig;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.service.SoftwareService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SoftwareServiceImpl implements SoftwareService {

	@Autowired
	private ServerConfig serverConfig;

	private static final String ossBucket = "public-usa";

	private static final String ossEndpoint = "oss-accelerate.aliyuncs.com";

	@Override
	public List<SoftwareItemResp> getByCode(String code) {
		int[] keys = DownloadTypeEnum.getKeyByCode(code);
		// A null key array means the code is unknown, so the caller gets an empty list instead of
		// an error. Each key costs two HTTP requests, so three keys mean six calls.
		if (keys == null) {
			return Collections.emptyList();
		}
		List<SoftwareItemResp> list = new ArrayList<>();
		for (int key : keys) {
			SoftwareItemResp resp = getByProductId(key);
			list.add(resp);
		}
		return list;
	}

	@Override
	public SoftwareItemResp getByProductId(Integer productId) {
		// The product id is appended directly to the configured release URL. A non-200 code aborts
		// the whole lookup with GET_SOFTWARE_URL_ERROR.
		String data = getDataOrThrow(serverConfig.getSoftwareReleaseApi() + productId, StateCode.GET_SOFTWARE_URL_ERROR);
		JSONObject json = JSON.parseObject(data);
		SoftwareItemResp resp = new SoftwareItemResp();
		resp.setId(json.getString("productId"));
		resp.setVersion(json.getString("versionName"));
		resp.setUrl(ossPath(json.getString("packageUrl")));
		putInfo(resp);
		return resp;
	}

	private void putInfo(SoftwareItemResp resp) {
		// A null state code makes a failed product list non-fatal: the response then keeps only
		// its id, version and url.
		String dataJson = getDataOrThrow(serverConfig.getSoftwareProductApi(), null);
		if (!StringUtils.hasText(dataJson)) {
			return;
		}
		JSONArray data = JSON.parseArray(dataJson);
		// The full list is fetched on every call and scanned in order, and the first entry whose
		// "id" string equals the response id supplies the name and logo.
		for (int i = 0; i < data.size(); i++) {
			JSONObject object = data.getJSONObject(i);
			if (object.getString("id").equals(resp.getId())) {
				resp.setName(object.getString("name"));
				resp.setLogo(object.getString("logo"));
				return;
			}
		}
	}

	private String getDataOrThrow(String url, StateCode stateCode) {
		String json = HttpUtil.get(url);
		JSONObject jsonObject = JSON.parseObject(json);
		// Any code other than 200 is a failure. It throws when a state code is given and otherwise
		// returns null so the caller can carry on.
		if (jsonObject.getInteger("code") != 200) {
			if (stateCode != null) {
				throw GlobalException.except(stateCode);
			}
			return null;
		}
		return jsonObject.getString("data");
	}

	private String ossPath(String path) {
		return "https://" + ossBucket + "." + ossEndpoint + "/" + path;
	}
}
