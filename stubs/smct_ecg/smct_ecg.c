/*
 * smct_ecg stand-in: a small C/JNI replacement for the outside native library smct_ecg, which
 * cannot be had. It implements every native method of com.brimedex.smct.EcgAlgo.
 *
 * initNativeECGParam is that library's package-name (licence) check: this stand-in ALWAYS
 * refuses it (returns 0, whatever the name), so `new EcgAlgo(packName)` throws. Only EcgAlgo's
 * no-argument constructor reaches the algorithm below.
 *
 * Algorithm, on samples fed one by one at 500 Hz (2 ms each):
 * - slope a = |x[n] - x[n-4]|, integrated over 40 samples (80 ms) into m;
 * - the first 1000 samples (2 s) only learn the signal level spk (largest m); after that a beat
 *   starts when m rises above 0.4 * spk, at least 100 samples (200 ms, refractory) after the
 *   last R peak, and is confirmed when m falls below it again; spk then moves 1/8 toward the
 *   beat's peak of m, and is halved after 3 s without a beat (adaptive threshold);
 * - R peak: largest |x - baseline| in the beat's window (baseline: slow mean of x);
 *   QRS width: span around R where the slope stays above 15% of its largest value there;
 * - RR (ms) between R peaks; heart rate from the mean of the last 8 RRs; HRV as RMSSD of the
 *   last 16 RRs; an RR under 0.75 (premature) or over 1.6 (missed beat) times that mean, once
 *   4 RRs are known, is counted.
 * On the sample a beat with an RR is confirmed: peak flag 11, peak type 3 (R), HRV flag 1 once
 * HRV exists, arr flag 1 (premature) or 2 (missed) when one was just counted; all flags fall
 * back to 0 on the next sample. Respiration, P and T waves are never detected: EDR and resp
 * flags 0, T type 0x3D, P type 0x47, their rates and intervals 0. State is global (one stream).
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define RING 256
#define WIN 40
#define LEARN 1000
#define REFRACT 100
#define NRR 16

static struct {
	long n, lastR, lastBeatOrDecay, qrsStart;
	int x[RING], a[RING];
	long sumA;
	double base, spk, mPeak;
	int inQrs;
	int rr[NRR], nrr;
	int hr, rrMs, qrsMs, hrv, pre, missed;
	int peakFlag, typeFlag, hrvFlag, arrFlag;
} s;

static int meanRR(int k) {
	long sum = 0;
	int i, c = s.nrr < k ? s.nrr : k;
	for (i = 0; i < c; i++) sum += s.rr[(s.nrr - 1 - i) % NRR];
	return c ? (int) (sum / c) : 0;
}

/* A beat confirmed at sample s.n: find R and the QRS width in the ring, then update RR stats. */
static void beat(void) {
	long i, from = s.qrsStart - WIN, r = s.n;
	double best = -1;
	int amax = 0;
	long first = -1, last = -1;
	if (from < s.n - RING + 1) from = s.n - RING + 1;
	for (i = from; i <= s.n; i++) {
		double d = fabs(s.x[i % RING] - s.base);
		if (d > best) { best = d; r = i; }
	}
	for (i = r - WIN; i <= r + WIN && i <= s.n; i++)
		if (i >= from && s.a[i % RING] > amax) amax = s.a[i % RING];
	for (i = r - WIN; i <= r + WIN && i <= s.n; i++)
		if (i >= from && s.a[i % RING] * 100 > amax * 15) { if (first < 0) first = i; last = i; }
	s.qrsMs = (int) (last - first) * 2;
	if (s.lastR > 0) { /* samples count from 1: 0 means no R peak yet */
		int rr = (int) (r - s.lastR) * 2, mean = meanRR(8);
		if (s.nrr >= 4 && rr * 4 < mean * 3) { s.pre++; s.arrFlag = 1; }
		else if (s.nrr >= 4 && rr * 10 > mean * 16) { s.missed++; s.arrFlag = 2; }
		s.rr[s.nrr % NRR] = rr;
		s.nrr++;
		s.rrMs = rr;
		s.hr = (60000 + meanRR(8) / 2) / meanRR(8);
		if (s.nrr >= 3) {
			int c = s.nrr < NRR ? s.nrr : NRR, k;
			double sq = 0;
			for (k = 1; k < c; k++) {
				double d = s.rr[(s.nrr - k) % NRR] - s.rr[(s.nrr - k - 1) % NRR];
				sq += d * d;
			}
			s.hrv = (int) (sqrt(sq / (c - 1)) + 0.5);
			s.hrvFlag = 1;
		}
		s.peakFlag = 11;
		s.typeFlag = 3;
	}
	s.lastR = r;
	s.lastBeatOrDecay = s.n;
}

static void add(int x) {
	int a;
	double m;
	s.peakFlag = s.typeFlag = s.hrvFlag = s.arrFlag = 0;
	s.n++;
	s.x[s.n % RING] = x;
	s.base = s.n == 1 ? x : s.base + (x - s.base) / 512.0;
	a = s.n > 4 ? x - s.x[(s.n - 4) % RING] : 0;
	if (a < 0) a = -a;
	s.sumA += a - (s.n > WIN ? s.a[(s.n - WIN) % RING] : 0);
	s.a[s.n % RING] = a;
	m = (double) s.sumA / WIN;
	if (s.n <= LEARN) {
		if (m > s.spk) s.spk = m;
		s.lastBeatOrDecay = s.n;
		return;
	}
	if (!s.inQrs) {
		if (m > 0.4 * s.spk && s.n - s.lastR > REFRACT) {
			s.inQrs = 1;
			s.qrsStart = s.n;
			s.mPeak = m;
		} else if (s.n - s.lastBeatOrDecay > 1500) {
			s.spk /= 2;
			s.lastBeatOrDecay = s.n;
		}
	} else {
		if (m > s.mPeak) s.mPeak = m;
		if (m < 0.4 * s.spk || s.n - s.qrsStart > 150) {
			s.inQrs = 0;
			s.spk += (s.mPeak - s.spk) / 8;
			beat();
		}
	}
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_brimedex_smct_EcgAlgo_##name
#define GET(name, v) FN(jint, name)(JNIEnv *e, jobject o) { return (v); }

FN(jint, initNativeECGParam)(JNIEnv *e, jobject o, jint sampling, jint gain, jstring packName) {
	return 0; /* licence check: always refused */
}
FN(void, addNativeECGParam)(JNIEnv *e, jobject o, jint x) { add(x); }
FN(void, clearNativeECGParam)(JNIEnv *e, jobject o) { memset(&s, 0, sizeof s); }

GET(getNativeHeartRate, s.hr)
GET(getEcgPeakFlag, s.peakFlag)
GET(getEdrPeakFlag, 0)
GET(getRespFlag, 0)
GET(getNativeRespRate, 0)
GET(getHrvFlag, s.hrvFlag)
GET(getNativeHrv, s.hrv)
GET(getArrFlag, s.arrFlag)
GET(getNativeTotalArr, s.pre + s.missed)
GET(getNativePreBeats, s.pre)
GET(getNativeMissedBeats, s.missed)
GET(getPeakTypeFlag, s.typeFlag)
GET(getNativeRRInterval, s.rrMs)
GET(getNativeQRSInterval, s.qrsMs)
GET(getNativeQTInterval, 0)
GET(getNativePInterval, 0)
GET(getNativePRInterval, 0)
GET(getNativePType, 0x47)
GET(getNativeTType, 0x3D)
