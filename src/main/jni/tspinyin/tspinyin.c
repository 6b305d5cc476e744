/*
 * Pinyin engine behind com.ralnelia.gkbd.automata.pinyin.TSPinyin.
 *
 * Both databases are UTF-8 text, one entry a line, earlier lines ranking first:
 *   pindb   "<syllable> <characters>"           e.g. "ni 你呢泥"
 *   pinsdb  "<syllable>'<syllable>... <word>"   e.g. "ni'hao 你好"
 *
 * The typed letters are split into syllables; the user's separator is kept as '\''. A syllable
 * may be incomplete ("zh"), and then matches every syllable it starts; in words, so does the last
 * one. Candidates are the words matching the leading syllables, the longest first, then the
 * characters of the first syllable.
 * A pick fixes its text in front of the composition and drops its letters; once no letter is
 * left, the fixed text is the output.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_RAW 48
#define MAX_TEXT 512
#define MAX_CAND 128
#define CAND_LEN 64
#define MAX_WORD_SYL 8

enum { FULL, PARTIAL, INVALID };

static const char SYLLABLES[] =
	"a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu "
	"ca cai can cang cao ce cen ceng cha chai chan chang chao che chen cheng chi chong chou chu "
	"chua chuai chuan chuang chui chun chuo ci cong cou cu cuan cui cun cuo "
	"da dai dan dang dao de dei den deng di dia dian diao die ding diu dong dou du duan dui dun duo "
	"e ei en eng er fa fan fang fei fen feng fo fou fu "
	"ga gai gan gang gao ge gei gen geng gong gou gu gua guai guan guang gui gun guo "
	"ha hai han hang hao he hei hen heng hong hou hu hua huai huan huang hui hun huo "
	"ji jia jian jiang jiao jie jin jing jiong jiu ju juan jue jun "
	"ka kai kan kang kao ke kei ken keng kong kou ku kua kuai kuan kuang kui kun kuo "
	"la lai lan lang lao le lei leng li lia lian liang liao lie lin ling liu lo long lou lu luan "
	"lun luo lv lve ma mai man mang mao me mei men meng mi mian miao mie min ming miu mo mou mu "
	"na nai nan nang nao ne nei nen neng ni nian niang niao nie nin ning niu nong nou nu nuan nuo "
	"nv nve o ou pa pai pan pang pao pei pen peng pi pian piao pie pin ping po pou pu "
	"qi qia qian qiang qiao qie qin qing qiong qiu qu quan que qun "
	"ran rang rao re ren reng ri rong rou ru rua ruan rui run ruo "
	"sa sai san sang sao se sen seng sha shai shan shang shao she shei shen sheng shi shou shu "
	"shua shuai shuan shuang shui shun shuo si song sou su suan sui sun suo "
	"ta tai tan tang tao te tei teng ti tian tiao tie ting tong tou tu tuan tui tun tuo "
	"wa wai wan wang wei wen weng wo wu xi xia xian xiang xiao xie xin xing xiong xiu xu xuan "
	"xue xun ya yan yang yao ye yi yin ying yo yong you yu yuan yue yun "
	"za zai zan zang zao ze zei zen zeng zha zhai zhan zhang zhao zhe zhei zhen zheng zhi zhong "
	"zhou zhu zhua zhuai zhuan zhuang zhui zhun zhuo zi zong zou zu zuan zui zun zuo";

typedef struct { const char *syl; const char *chars; } PinEntry;
typedef struct { const char *syl[MAX_WORD_SYL]; int n; const char *text; } WordEntry;
typedef struct { int start, len, kind; } Segment;
typedef struct { char text[CAND_LEN]; int segs; } Candidate;

static char *pinData, *wordData;
static PinEntry *pins;
static int pinCount;
static WordEntry *words;
static int wordCount;

/* raw holds the typed letters and separators; the first fixedLen of them are replaced by fixed */
static char raw[MAX_RAW + 1];
static int rawLen, fixedLen;
static char fixed[MAX_TEXT];
static struct { int rawPos, textLen; } picks[MAX_RAW];
static int pickCount;

static Segment segs[MAX_RAW];
static int segCount;
static Candidate cands[MAX_CAND];
static int candCount;

static int delCount;
static char outText[MAX_TEXT];
static char compoText[MAX_TEXT + MAX_RAW * 2];

/* 1: a whole syllable, 0: only the start of one, -1: neither */
static int classify(const char *s, int len) {
	const char *p = SYLLABLES;
	int prefix = 0;
	while (*p) {
		const char *e = strchr(p, ' ');
		int n = e ? (int)(e - p) : (int)strlen(p);
		if (n >= len && strncmp(p, s, len) == 0) {
			if (n == len) {
				return 1;
			}
			prefix = 1;
		}
		p += n;
		if (*p) {
			p++;
		}
	}
	return prefix ? 0 : -1;
}

/* Splits raw[from..to) (no separator inside) with the fewest invalid, then incomplete, then
   syllables; on a tie the longer first syllable wins. */
static void splitChunk(int from, int to) {
	int n = to - from, i, len;
	int cost[MAX_RAW + 1][3], pick[MAX_RAW], kind[MAX_RAW];
	cost[n][0] = cost[n][1] = cost[n][2] = 0;
	for (i = n - 1; i >= 0; i--) {
		cost[i][0] = -1;
		for (len = 1; len <= 6 && i + len <= n; len++) {
			int c = classify(raw + from + i, len), k, t[3];
			if (c < 0 && len > 1) {
				continue;
			}
			k = c == 1 ? FULL : c == 0 ? PARTIAL : INVALID;
			t[0] = cost[i + len][0] + (k == INVALID);
			t[1] = cost[i + len][1] + (k == PARTIAL);
			t[2] = cost[i + len][2] + 1;
			if (cost[i][0] < 0 || t[0] < cost[i][0] || (t[0] == cost[i][0] && (t[1] < cost[i][1]
					|| (t[1] == cost[i][1] && t[2] <= cost[i][2])))) {
				memcpy(cost[i], t, sizeof(t));
				pick[i] = len;
				kind[i] = k;
			}
		}
	}
	for (i = 0; i < n; i += pick[i]) {
		segs[segCount].start = from + i;
		segs[segCount].len = pick[i];
		segs[segCount].kind = kind[i];
		segCount++;
	}
}

/* A syllable still being typed (the last one, or an incomplete one) matches every syllable it
   starts. */
static int segMatches(const Segment *sg, const char *syl, int typing) {
	if (sg->kind == INVALID || strncmp(syl, raw + sg->start, sg->len) != 0) {
		return 0;
	}
	return typing || sg->kind == PARTIAL || syl[sg->len] == 0;
}

static void addCandidate(const char *text, int len, int n) {
	int i;
	if (candCount >= MAX_CAND || len >= CAND_LEN) {
		return;
	}
	for (i = 0; i < candCount; i++) {
		if ((int)strlen(cands[i].text) == len && strncmp(cands[i].text, text, len) == 0) {
			return;
		}
	}
	memcpy(cands[candCount].text, text, len);
	cands[candCount].text[len] = 0;
	cands[candCount].segs = n;
	candCount++;
}

static int utf8Len(unsigned char c) {
	return c < 0x80 ? 1 : c < 0xE0 ? 2 : c < 0xF0 ? 3 : 4;
}

static void append(char *dst, int cap, const char *src, int len) {
	int have = strlen(dst);
	if (have + len >= cap) {
		len = cap - 1 - have;
	}
	memcpy(dst + have, src, len);
	dst[have + len] = 0;
}

/* Rebuilds the syllables, the candidates and the composition from raw. */
static void update(void) {
	int i, k, n, start;
	segCount = 0;
	candCount = 0;
	for (start = i = fixedLen; i <= rawLen; i++) {
		if (i == rawLen || raw[i] == '\'') {
			if (i > start) {
				splitChunk(start, i);
			}
			start = i + 1;
		}
	}

	if (segCount > 0 && segs[0].kind != INVALID) {
		for (n = segCount; n >= 2; n--) {
			for (i = 0; i < wordCount; i++) {
				if (words[i].n != n) {
					continue;
				}
				for (k = 0; k < n && segMatches(&segs[k], words[i].syl[k], k == segCount - 1
						&& raw[rawLen - 1] != '\''); k++) {
				}
				if (k == n) {
					addCandidate(words[i].text, strlen(words[i].text), n);
				}
			}
		}
		for (i = 0; i < pinCount; i++) {
			if (segMatches(&segs[0], pins[i].syl, 0)) {
				const char *c;
				for (c = pins[i].chars; *c; c += utf8Len(*c)) {
					addCandidate(c, utf8Len(*c), 1);
				}
			}
		}
	}

	strcpy(compoText, fixed);
	for (i = 0; i < segCount; i++) {
		if (i > 0) {
			append(compoText, sizeof(compoText), "'", 1);
		}
		append(compoText, sizeof(compoText), raw + segs[i].start, segs[i].len);
	}
	if (rawLen > fixedLen && raw[rawLen - 1] == '\'') {
		append(compoText, sizeof(compoText), "'", 1);
	}
}

static void clearInput(void) {
	rawLen = fixedLen = pickCount = 0;
	fixed[0] = 0;
	update();
}

/* Outputs the fixed text and the letters still typed, and empties the input. */
static void commitLetters(void) {
	int i;
	strcpy(outText, fixed);
	for (i = fixedLen; i < rawLen; i++) {
		if (raw[i] != '\'') {
			append(outText, sizeof(outText), raw + i, 1);
		}
	}
	clearInput();
}

static int pickCandidate(int idx) {
	Segment *last;
	if (candCount == 0) {
		commitLetters();
		return 1;
	}
	if (idx < 0 || idx >= candCount) {
		return 0;
	}
	picks[pickCount].rawPos = fixedLen;
	picks[pickCount].textLen = strlen(fixed);
	pickCount++;
	append(fixed, sizeof(fixed), cands[idx].text, strlen(cands[idx].text));
	last = &segs[cands[idx].segs - 1];
	fixedLen = last->start + last->len;
	if (fixedLen < rawLen && raw[fixedLen] == '\'') {
		fixedLen++;
	}
	if (fixedLen >= rawLen) {
		strcpy(outText, fixed);
		clearInput();
	} else {
		update();
	}
	return 1;
}

static int isValidKey(int ch) {
	if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == '\b') {
		return 1;
	}
	return (ch == ' ' || ch == '\r' || ch == '{') && rawLen > 0;
}

static int processKey(int ch, int idx, int code) {
	delCount = 0;
	outText[0] = 0;
	if (!isValidKey(ch)) {
		return 0;
	}
	if (code == 1) {
		return pickCandidate(idx);
	}
	if (ch >= 'A' && ch <= 'Z') {
		ch += 'a' - 'A';
	}
	if (ch >= 'a' && ch <= 'z') {
		if (rawLen >= MAX_RAW) {
			return 0;
		}
		raw[rawLen++] = ch;
	} else if (ch == '{') {
		if (rawLen == fixedLen || raw[rawLen - 1] == '\'' || rawLen >= MAX_RAW) {
			return 0;
		}
		raw[rawLen++] = '\'';
	} else if (ch == '\b') {
		if (rawLen == 0) {
			delCount = 1;
		} else if (rawLen > fixedLen) {
			rawLen--;
		} else {
			pickCount--;
			fixedLen = picks[pickCount].rawPos;
			fixed[picks[pickCount].textLen] = 0;
		}
	} else {
		/* Enter, or Space with no candidate */
		commitLetters();
		return 1;
	}
	if (rawLen == 0) {
		clearInput();
	} else {
		update();
	}
	return 1;
}

static char *readFile(const char *path) {
	FILE *f = fopen(path, "rb");
	char *buf;
	long size;
	if (!f) {
		return NULL;
	}
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	fseek(f, 0, SEEK_SET);
	buf = malloc(size + 1);
	if (buf && fread(buf, 1, size, f) != (size_t)size) {
		free(buf);
		buf = NULL;
	}
	fclose(f);
	if (buf) {
		buf[size] = 0;
	}
	return buf;
}

/* Cuts buf into lines of "key value" in place; returns the number of lines, keys and values. */
static int splitLines(char *buf, char ***keys, char ***values) {
	int count = 0, cap = 0;
	char *line = buf, *next, *sp;
	*keys = *values = NULL;
	for (; *line; line = next) {
		next = strchr(line, '\n');
		if (next) {
			*next++ = 0;
		} else {
			next = line + strlen(line);
		}
		if (*line && line[strlen(line) - 1] == '\r') {
			line[strlen(line) - 1] = 0;
		}
		sp = strchr(line, ' ');
		if (!sp || sp == line || !sp[1]) {
			continue;
		}
		*sp = 0;
		if (count == cap) {
			cap = cap ? cap * 2 : 256;
			*keys = realloc(*keys, cap * sizeof(char *));
			*values = realloc(*values, cap * sizeof(char *));
		}
		(*keys)[count] = line;
		(*values)[count] = sp + 1;
		count++;
	}
	return count;
}

static int loadDb(const char *pinPath, const char *wordPath) {
	char **keys, **values, *p;
	int i, n;

	free(pinData);
	free(wordData);
	free(pins);
	free(words);
	pins = NULL;
	words = NULL;
	pinCount = wordCount = 0;
	pinData = readFile(pinPath);
	wordData = readFile(wordPath);
	if (!pinData || !wordData) {
		return 0;
	}

	n = splitLines(pinData, &keys, &values);
	pins = malloc((n + 1) * sizeof(PinEntry));
	for (i = 0; i < n; i++) {
		pins[i].syl = keys[i];
		pins[i].chars = values[i];
	}
	pinCount = n;
	free(keys);
	free(values);

	n = splitLines(wordData, &keys, &values);
	words = malloc((n + 1) * sizeof(WordEntry));
	for (i = 0; i < n; i++) {
		WordEntry *w = &words[wordCount];
		w->text = values[i];
		w->n = 0;
		for (p = keys[i]; p && w->n < MAX_WORD_SYL; ) {
			w->syl[w->n++] = p;
			p = strchr(p, '\'');
			if (p) {
				*p++ = 0;
			}
		}
		if (!p) {
			wordCount++;
		}
	}
	free(keys);
	free(values);
	return 1;
}

static jstring toJava(JNIEnv *env, const char *s) {
	return s && *s ? (*env)->NewStringUTF(env, s) : NULL;
}

#define JNI(name) Java_com_ralnelia_gkbd_automata_pinyin_TSPinyin_##name

JNIEXPORT jboolean JNICALL JNI(nativeInit)(JNIEnv *env, jclass cls) {
	delCount = 0;
	outText[0] = 0;
	clearInput();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(nativePrepareDB)(JNIEnv *env, jclass cls, jstring pindb,
		jstring phrasedb) {
	const char *a, *b;
	int ok;
	if (!pindb || !phrasedb) {
		return JNI_FALSE;
	}
	a = (*env)->GetStringUTFChars(env, pindb, NULL);
	b = (*env)->GetStringUTFChars(env, phrasedb, NULL);
	ok = loadDb(a, b);
	(*env)->ReleaseStringUTFChars(env, pindb, a);
	(*env)->ReleaseStringUTFChars(env, phrasedb, b);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI(nativeIsValidKey)(JNIEnv *env, jclass cls, jchar code) {
	return isValidKey(code) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI(nativeProcessKey)(JNIEnv *env, jclass cls, jchar ch, jint idx,
		jint code) {
	return processKey(ch, idx, code) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI(nativeGetResultDelCount)(JNIEnv *env, jclass cls) {
	return delCount;
}

JNIEXPORT jstring JNICALL JNI(nativeGetResultOutString)(JNIEnv *env, jclass cls) {
	return toJava(env, outText);
}

JNIEXPORT jstring JNICALL JNI(nativeGetResultCompoString)(JNIEnv *env, jclass cls) {
	return toJava(env, compoText);
}

JNIEXPORT jstring JNICALL JNI(nativeGetResultCandiAt)(JNIEnv *env, jclass cls, jint k) {
	return k >= 0 && k < candCount ? toJava(env, cands[k].text) : NULL;
}

JNIEXPORT jstring JNICALL JNI(nativeGetVersion)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "tspinyin 1.0");
}
