/*
 * Issues and reads HMAC-SHA256-signed JWTs whose only custom claim, s, holds the whole StaffModel
 * serialized as JSON by fastjson. createToken and parseToken must use the same SECRET bytes for a
 * token to verify.
 */
package com.prinono.dentalstation.util;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.StaffModel;
import com.prinono.dentalstation.frame.model.StateCode;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Date;

//  Jwt 工具类

public class JwtUtil {
    private final static String SECRET = "YOUR_JWT_SECRET";

    private final static Integer EXPIRE_DAY = 36500;

    public static String createToken(StaffModel staffModel) {
        String json = JSON.toJSONString(staffModel);

        // 1000L keeps the product in long arithmetic, because 36500 days is 3,153,600,000,000 ms,
        // far beyond the int range.
        return Jwts.builder()
            .setExpiration(new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * EXPIRE_DAY))
            .signWith(SignatureAlgorithm.HS256, SECRET.getBytes(StandardCharsets.UTF_8))
            .claim("s", json)
            .compact();
    }

    public static StaffModel parseToken(String token) {
        // Any failure, such as a bad signature or an expired or malformed token, prints the stack
        // trace and reaches the caller as a GlobalException with TOKEN_INVALID, never as the
        // library's own exception.
        try {
            Claims claims = Jwts
                .parser()
                .setSigningKey(SECRET.getBytes(StandardCharsets.UTF_8))
                .parseClaimsJws(token)
                .getBody();

            String s = (String) claims.get("s", String.class);

            return JSON.parseObject(s, StaffModel.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw GlobalException.except(StateCode.TOKEN_INVALID);
        }
    }
}
