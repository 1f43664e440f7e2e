package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.sun.crypto.provider.SunJCE;

import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import sun.misc.BASE64Decoder;

/**
 * 对数据进行解密的Action
 * xml配置参照：
 * &lt;emp:action id="xxxxxxxxxxxx" className="com.obmerex.emp.action.DecryptDataAction"&gt; <br/>
 * &lt;emp:param name="encroptMode" value="ECB" /&gt; <br/>
 * &lt;emp:param name="paddingMode" value="PKCS5Padding" /&gt; <br/>
 * &lt;emp:param name="algorithm" value="DES" /&gt; <br/>
 * &lt;emp:param name="keyStr" value="" /&gt; <br/>
 * &lt;emp:param name="encryptDataName" value="SourceVales" /&gt; <br/>
 * &lt;emp:param name="oriDataName" value="SourceVales" /&gt; <br/>
 * &lt;emp:param name="secLibRegMode" value="dynamic" /&gt; <br/>
 * &lt;/emp:action&gt; <br/>
 * <br/>
 * <br/>
 * 参数说明：
 * <br/>
 * encroptMode:	加密模式：ECB	CBC	CTR	CTS	CFBNN	OFBNN 
 * 		(其中NN代表1到128之间的任一整数, 未指定则代表 128), <br/>默认：ECB
 * paddingMode:	填充模式：NoPadding	PKCS5Padding	ISO10126Padding, 默认：PKCS5Padding<br/>
 * algorithm:	算法： DES 	DESede 	Blowfish 	HmacMD5, 默认：DES<br/>
 * <br/>
 * 可用的加密解密际配合为: <br/>
 * ECB|PKCS5Padding <br/>
 * CBC|ISO10126Padding <br/>
 * CTR|NoPadding <br/>
 * CTS|NoPadding <br/>
 * CFB64|NoPadding <br/>
 * OFB64|NoPadding <br/>
 * <br/>
 * keyStr:	作为生成密钥的种子, base64编码的字符串, 必须配置。<br/>
 * encryptDataName: 要解密的数据名<br/>
 * oriDataName: 解密结果保存数据名<br/>
 * secLibRegMode: 静态(static)和动态(dynamic)<br/> 默认：dynamic<br/>
 */
public class DecryptDataAction extends EMPAction {

	/**
	 * 加密模式：ECB CBC CTR... 默认ECB
	 */
	String encroptMode = "ECB";
	/**
	 * 填充模式：NoPadding PKCS5Padding ISO10126Padding..., 默认PKCS5Padding
	 */
	String paddingMode = "PKCS5Padding";
	/**
	 * 算法：DES, Blowfish..., 默认DES
	 */
	String algorithm = "DES";
	/**
	 * 作为生成密钥的种子, base64编码的字符串, 必须配置
	 */
	String keyStr = "";
	/**
	 * 加密数据域名称
	 */
	String encryptDataName = "";
	/**
	 * 作为保存数据域名称
	 */
	String oriDataName = "";
	/**
	 * 加密库动态(dynamic)和静态(static)注册
	 */
	String secLibRegMode = "dynamic";

	/**
	 * @See com.obmerex.emp.flow.EMPAction#execute(Context)
	 */
	public String execute(Context context) throws EMPException {
		try {
			if("dynamic".equals(secLibRegMode))
				Security.insertProviderAt(new SunJCE(), 1);
			String encryptDataValue = (String) context.getDataValue(encryptDataName);
			BASE64Decoder base64decoder = new BASE64Decoder();
			byte[] keyBytes = base64decoder.decodeBuffer(keyStr);
			KeyGenerator generator = KeyGenerator.getInstance(algorithm);
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(keyBytes);
			generator.init(random);
			Key key = generator.generateKey();
			// 生成Cipher密码对象(JAVA帮助文档JCE章节)
			Cipher cipher = Cipher.getInstance(algorithm 
							 + "/" + encroptMode 
							 + "/" + paddingMode);
			// 初始化密码对象为解密模式
			cipher.init(Cipher.DECRYPT_MODE, key);
			// 解密, 得到bytes数组
			byte[] oriBytes = cipher.doFinal(base64decoder.decodeBuffer(encryptDataValue));
			// 解密, 得到字符串
			context.setDataValue(oriDataName, new String(oriBytes, "UTF-8"));
		} catch (Exception e) {
			return "1";
		}
		return "0";
	}

	// --------------------------------------params---------------------------------------
	/**
	 * 设置加密模式 默认ECB, 其中NN代表1到128之间的任一整数,
	 * 未指定则代表128, (ECB|CBC|CTR|CTS|CFBNN|OFBNN)
	 * @param mode 加密模式
	 */
	public void setEncroptMode(String mode){
		encroptMode = mode;
	}
	/**
	 * 设置解密填充模式, 默认PKCS5Padding,
	 * (NoPadding|PKCS5Padding|ISO10126Padding)
	 */
	public void setPaddingMode(String mode){
		paddingMode = mode;
	}
	/**
	 * 设置解密算法以及算法模式
	 */
	public void setAlgorithm(String alg){
		algorithm = alg;
	}
	/**
	 * 设置作为生成密钥的种子, base64编码的字符串, 必须配置
	 */
	public void setKeyStr(String key){
		keyStr = key;
	}
	/**
	 * 设置待解密域名
	 */
	public void setEncryptDataName(String name){
		encryptDataName = name;
	}
	/**
	 * 设置返回解密结果域名称
	 * @param ori
	 */
	public void setOriDataName(String ori){
		oriDataName = ori;
	}
	/**
	 * 参数值为dynamic则为动态注册加密库,
	 * 否则为静态注册
	 * @param mode 注册方式
	 */
	public void setSecLibRegMode(String mode){
		secLibRegMode = mode;
	}
}
