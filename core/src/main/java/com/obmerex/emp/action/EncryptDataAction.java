package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * 对数据进行加密的Action
 * xml配置参照：
 * &lt;emp:action id="xxxxxxxxxxxx" className="com.obmerex.emp.action.EncryptDataAction"&gt; <br/>
 * &lt;emp:param name="encroptMode" value="ECB" /&gt; <br/>
 * &lt;emp:param name="paddingMode" value="PKCS5Padding" /&gt; <br/>
 * &lt;emp:param name="algorithm" value="DES" /&gt; <br/>
 * &lt;emp:param name="keyStr" value="" /&gt; <br/>
 * &lt;emp:param name="encryptDataName" value="SourceVales" /&gt; <br/>
 * &lt;emp:param name="oriDataName" value="SourceVales" /&gt; <br/>
 * &lt;/emp:action&gt; <br/>
 * <br/>
 * 参数说明 <br/>
 * encroptMode加密模式：ECB	CBC	CTR	CTS	CFBNN	OFBNN 
 * 		(其中NN代表1到128之间的任一整数, 未指定则代表 128), <br/>默认：ECB
 * paddingMode填充模式：NoPadding	PKCS5Padding	ISO10126Padding, 默认：PKCS5Padding
 * <br/>
 * 可用的加密解密际配合为: <br/>
 * ECB|PKCS5Padding <br/>
 * CBC|ISO10126Padding <br/>
 * CTR|NoPadding <br/>
 * CTS|NoPadding <br/>
 * CFB64|NoPadding <br/>
 * OFB64|NoPadding <br/>
 * <br/>
 * algorithm算法： DES 	DESede 	Blowfish 	HmacMD5, 默认：DES <br/>
 * keyStr作为生成密钥的种子, base64编码的字符串, 必须配置。<br/>
 * encryptDataName: 保存加密后数据的数据名<br/>
 * oriDataName: 要加密的数据名<br/>
 */
public class EncryptDataAction extends EMPAction {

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
	 * 待加密数据域名称
	 */
	String oriDataName = "";

	/**
	 * @See com.obmerex.emp.flow.EMPAction#execute(Context)
	 */
	public String execute(Context context) throws EMPException {
		try {
			String oriDataValue = (String) context.getDataValue(oriDataName);
			BASE64Decoder base64decoder = new BASE64Decoder();
			BASE64Encoder base64encoder = new BASE64Encoder();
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
			// 初始化密码对象为加密模式
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// 加密
			byte[] encryptBytes = cipher.doFinal(oriDataValue.getBytes("UTF-8"));
			// 将加密后的byte数组转为字符串
			String encryptStr = base64encoder.encode(encryptBytes);
			// 设置到数据域
			context.setDataValue(encryptDataName, encryptStr);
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
	 * 设置填充模式, 默认PKCS5Padding,
	 * (NoPadding|PKCS5Padding|ISO10126Padding)
	 * @param mode 填充模式
	 */
	public void setPaddingMode(String mode){
		paddingMode = mode;
	}
	/**
	 * 设置加密算法以及算法模式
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
	 * 设置保存加密结果的域名
	 */
	public void setEncryptDataName(String name){
		encryptDataName = name;
	}
	/**
	 * 设置待加密域名
	 * @param ori
	 */
	public void setOriDataName(String ori){
		oriDataName = ori;
	}
	
}
