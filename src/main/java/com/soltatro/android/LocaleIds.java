/*
 * Converts raw locale tags into one of the supported app language codes, with Russian as the
 * fallback, and supplies the matching flag labels, right-to-left detection and digit conversion.
 */
package com.soltatro.android;

import java.util.Locale;
import java.util.regex.Pattern;

final class LocaleIds {
  static final String[] CODES = {"ru","en","es","pt","fr","de","zh-Hans","hi","ar","id","uk","kk","uz","ky","tg"};
  static final String[] LABELS = {"🇷🇺 Русский","🇬🇧 English","🇪🇸 Español","🇵🇹 Português","🇫🇷 Français","🇩🇪 Deutsch","🇨🇳 简体中文","🇮🇳 हिन्दी","🇸🇦 العربية","🇮🇩 Bahasa Indonesia","🇺🇦 Українська","🇰🇿 Қазақша","🇺🇿 O\u02bbzbekcha","🇰🇬 Кыргызча","🇹🇯 Тоҷикӣ"};
  private static final Pattern TAG=Pattern.compile("^[a-z]{2,3}(?:-[a-z0-9]{2,8})*$",Pattern.CASE_INSENSITIVE);
  static String normalize(String x){
    if(x==null)return"";
    String tag=x.trim().replace('_','-');
    // Tags longer than 64 characters, or not shaped like letters followed by dash-separated
    // subtags, give an empty code, so callers treat them as unsupported.
    if(tag.length()>64||!TAG.matcher(tag).matches())return"";
    String k=tag.toLowerCase(Locale.ROOT);
    // Simplified Chinese variants collapse to one code: "zh_CN" becomes "zh-cn" and then
    // "zh-Hans". Any other Chinese tag, such as "zh-TW", is rejected on the next line.
    if(k.equals("zh")||k.equals("zh-cn")||k.equals("zh-sg")||k.equals("zh-hans")||k.startsWith("zh-hans-"))return"zh-Hans";
    if(k.startsWith("zh-"))return"";
    String r=k.split("-",2)[0];
    // The older code "in" counts as Indonesian, so "in_ID" yields "id".
    if("in".equals(r))r="id";
    for(String c:CODES)if(c.equals(r))return c;
    return"";
  }
  static String initial(String stored,String system){
    String s=normalize(stored);
    if(!s.isEmpty())return s;
    s=normalize(system);
    return s.isEmpty()?"ru":s;
  }
  static boolean rtl(String code){return"ar".equals(normalize(code));}
  static String asciiDigits(String x){
    StringBuilder b=new StringBuilder();
    for(int i=0;i<x.length();i++){
      char ch=x.charAt(i);int a=Character.digit(ch,10);
      // Character.digit accepts any Unicode decimal digit, so an Arabic-Indic three becomes "3".
      b.append(a>=0?(char)(a+'0'):ch);
    }
    return b.toString();
  }
  static String flagLabel(String code){
    for(int i=0;i<CODES.length;i++)if(CODES[i].equals(code))return LABELS[i];
    return LABELS[0];
  }
}
